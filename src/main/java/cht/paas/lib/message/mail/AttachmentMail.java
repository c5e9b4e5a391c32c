/*
 * Builds a plain-text Big5 email with file attachments in the constructor and sends it over SMTP
 * when send() is called. The constructor assembles a multipart message whose first part is the
 * body and whose later parts each hold one file, then sets the sender, TO recipients and subject;
 * send() opens a transport to the configured server and delivers to those recipients. Neither
 * method throws: a failure sets the result code to -1 and records the exception text, which
 * callers read through getResultCode() and getErrMsg().
 */
package cht.paas.lib.message.mail;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class AttachmentMail
{
    /**
     * 0 means no failure was recorded; the constructor or send() sets -1 on failure, and nothing
     * resets it to 0.
     */
    int m_returnCode = 0 ;

    public int getResultCode()
    {
        return m_returnCode;
    }

    String m_strErrMsg = "" ;

    public String getErrMsg()
    {
        return m_strErrMsg;
    }

    Session mailSession = null;
    //Email訊息
    MimeMessage message = null;

    public AttachmentMail(String server, String from, String[] to,
                          String subject, String body, String[] filePath)
    {
        try
        {
            Properties props = new Properties();

            props.setProperty("mail.transport.protocol", "smtp");
            // The same server name is announced as the local host name in the SMTP greeting and is
            // used as the default host that connect() dials.
            props.setProperty("mail.smtp.localhost", server);
            props.setProperty("mail.host", server);


            //建立成session
            mailSession = Session.getInstance(props, null);
            //建立訊息
            message = new MimeMessage(mailSession);

            // The sender string serves both as the address and as its display name.
            Address from_address = new InternetAddress(from, from);

            Multipart mailpart = new MimeMultipart();

            MimeBodyPart mbp = new MimeBodyPart();
            mbp.setContent(body, "text/plain;charset=big5");
            mailpart.addBodyPart(mbp);

            //將附件加入MimeMultipart物件
            for (int i = 0; i < filePath.length; i++) {
                // Each path becomes its own part, named after the file; a null filePath throws at
                // the loop and is caught below, leaving the result code at -1.
                mbp = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(filePath[i]);
                mbp.setDataHandler(new DataHandler(fds));
                mbp.setFileName(fds.getName());
                mailpart.addBodyPart(mbp);
            }


            //設定訊息內容及發送者
            message.setContent(mailpart);
            message.setFrom(from_address);


            // With a null to array no TO recipients are added; an address that cannot be parsed
            // throws and is caught below.
            if (to != null) {
                InternetAddress[] toList = new InternetAddress[to.length];
                for (int i = 0; i < to.length; i++)
                    toList[i] = new InternetAddress(to[i]);
                for (int i = 0; i < toList.length; i++)
                    //給收件者一個Email地址
                    message.addRecipient(Message.RecipientType.TO, toList[i]);
            }
            message.setSubject(subject, "big5");
        } catch (Exception ex) {
            m_returnCode = -1 ;
            m_strErrMsg = "[" + this.getClass().getSimpleName() + "] - " +
                          "Exception raise: " + ex.toString() ;
        }
    }


    public void send()
    {
        if( mailSession != null && message != null )
        {
            // try-with-resources closes the connection after sending or after a failure.
            try (Transport transport = mailSession.getTransport())
            {
                transport.connect();
                //開始發出訊息
                transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
            }
            catch (Exception ex)
            {
                m_returnCode = -1 ;
                m_strErrMsg = "[" + this.getClass().getSimpleName() + "] - " +
                              "send() Exception raise: " + ex.toString() ;
            }
        }
        else
        {
            m_returnCode = -1 ;
            m_strErrMsg = "[" + this.getClass().getSimpleName() + "] - " +
                          "mailSession or message is null" ;
        }
    }
}
