/*
 * Builds a single-part plain-text Big5 email in the constructor and delivers it over SMTP when
 * send() is called. The constructor sets the subject, body, TO recipients and sender; send()
 * connects to the configured server and delivers to the TO list. Failures are never thrown: they
 * set the result code to -1 and store the exception text for getResultCode() and getErrMsg().
 */
package cht.paas.lib.message.mail;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SimpleMail
{
    /**
     * 0 means no failure was recorded; the constructor or send() sets -1 on failure, and nothing
     * clears it.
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
    MimeMessage message = null;

    public SimpleMail(String server, String from, String[] to,
                      String subject, String body)
    {
        try
        {
            Properties props = new Properties();
            props.setProperty("mail.transport.protocol", "smtp");
            // The server name is both the local host name sent in the SMTP greeting and, through
            // mail.host, the host that connect() uses.
            props.setProperty("mail.smtp.localhost", server);
            props.setProperty("mail.host", server);


            //建立成session
            mailSession = Session.getInstance(props, null);
            //建立訊息
            message = new MimeMessage(mailSession);

            //設定訊息主旨
            message.setSubject(subject, "big5");
            //設定郵件內容為純文字
            message.setContent(body, "text/plain;charset=big5");


            // A null to array adds no TO recipients; an unparsable address throws and is caught
            // below.
            if (to != null)
            {
                InternetAddress[] toList = new InternetAddress[to.length];
                for (int i = 0; i < to.length; i++)
                    toList[i] = new InternetAddress(to[i]);
                for (int i = 0; i < toList.length; i++)
                    //給收件者一個Email地址
                    message.addRecipient(Message.RecipientType.TO, toList[i]);
            }





            //設定訊息的發送者
            Address from_address = new InternetAddress(from,from) ;
            // from is used as both the address and the display name; if this step fails, the
            // subject, body and recipients set earlier stay on the message.
            message.setFrom(from_address);
        }
        catch (Exception ex)
        {
            m_returnCode = -1 ;
            m_strErrMsg = "[" + this.getClass().getSimpleName() + "] - " +
                          "Exception raise: " + ex.toString() ;
        }
    }


    public void send()
    {
        // This checks only that both objects were created, not the result code.
        if( mailSession != null && message != null )
        {
            //send email
            try (Transport transport = mailSession.getTransport())
            {
                // connect() takes its host from the mail.host property, and the transport closes
                // itself when the try block ends.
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
