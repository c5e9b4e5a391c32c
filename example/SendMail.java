import java.util.Arrays;

import cht.paas.lib.message.mail.AttachmentMail;
import cht.paas.lib.message.mail.SimpleMail;

/**
 * A caller of the library: SendMail SERVER FROM TO[,TO...] SUBJECT BODY [FILE...]
 * sends a SimpleMail, or an AttachmentMail when files are given, and prints the result.
 */
public class SendMail
{
    public static void main(String[] args)
    {
        if (args.length < 5)
        {
            System.err.println("usage: SendMail SERVER FROM TO[,TO...] SUBJECT BODY [FILE...]");
            System.exit(2);
        }
        String[] to = args[2].split(",");
        String[] files = Arrays.copyOfRange(args, 5, args.length);
        int code;
        String err;
        if (files.length == 0)
        {
            SimpleMail mail = new SimpleMail(args[0], args[1], to, args[3], args[4]);
            mail.send();
            code = mail.getResultCode();
            err = mail.getErrMsg();
        }
        else
        {
            AttachmentMail mail = new AttachmentMail(args[0], args[1], to, args[3], args[4], files);
            mail.send();
            code = mail.getResultCode();
            err = mail.getErrMsg();
        }
        System.out.println("result code: " + code);
        if (!err.isEmpty())
            System.out.println("error: " + err);
    }
}
