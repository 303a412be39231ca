/*
 * Loads mail settings from a sendmail.properties file and uses them to configure one Spring
 * JavaMailSenderImpl, held by a lazily created shared instance. The public sendMailAsText and
 * sendMailAsHtml overloads take either address strings or arrays of addresses and display names.
 * Address strings are split into addresses and display names first, and every overload ends in the
 * private sendMail, which builds a MimeMessage with MimeMessageHelper and sends it. Address parse
 * errors and MessagingException become a false return value instead of an exception.
 */
package org.dormetra.core.util.mail;

import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.dormetra.core.web.util.WebPathUtils;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailSender{
	private String host;
	private String protocol;
	private String port;
	private String userName;
	private String password;
	private String smtpAuth;
	private String smtpTimeout;
	private String defaultEncoding;
	/**
	 * Shared instance, created on first use by getInstance and kept for the life of the class.
	 */
	private static MailSender mailSender = null;
	/**
	 * Built and configured in the constructor; sendMail always uses whatever instance is set here,
	 * so the setter replaces the sender for every later mail.
	 */
	private JavaMailSenderImpl javaMailSender;

	/**
	 * @return the javaMailSender
	 */
	public JavaMailSenderImpl getJavaMailSender() {
		return javaMailSender;
	}

	/**
	 * @param javaMailSender
	 *            the javaMailSender to set
	 */
	public void setJavaMailSender(JavaMailSenderImpl javaMailSender) {
		this.javaMailSender = javaMailSender;
	}


    /**
     * Synchronized so that two threads making the first call concurrently create only one
     * instance; the first call reads the properties file and can throw IllegalStateException.
     */
    public static synchronized MailSender getInstance() {
       
     	if (mailSender == null) {
     		mailSender = new MailSender();
         }
         	
        return mailSender;
    }

	private MailSender() {
		// 初始化邮件环境
		Properties p = new Properties();
		// Tries the lookup by absolute name first; when no file exists at that path, it retries
		// with the lookup based on MailSender's own class.
		String path = WebPathUtils.getAbsolutePathByClass("/sendmail.properties").getFile();
		try {
			File file = new File(path);
			if (!file.exists()) {
				path = WebPathUtils.getAbsolutePathByClass(MailSender.class, "sendmail.properties").getFile();
				file = new File(path);
			}
			// The reader is closed in the finally block even when load fails.
			FileReader reader = new FileReader(file);
			try {
				p.load(reader);
			} finally {
				reader.close();
			}
			
			this.host = p.getProperty("mail.host");
			this.protocol = p.getProperty("mail.protocol", "smtp");
			// Default -1 is handed to setPort, which Spring's JavaMailSenderImpl treats as the
			// protocol's own default port.
			this.port = p.getProperty("mail.port", String.valueOf(-1));
			this.userName = p.getProperty("mail.userName");
			this.password = p.getProperty("mail.password");
			this.smtpAuth = p.getProperty("mail.auth", "true");
			this.smtpTimeout = p.getProperty("mail.timeout", "25000");
			this.defaultEncoding = p.getProperty("mail.defaultEncoding", "UTF-8");
		}catch (Exception e) {
			throw new IllegalStateException("sendmail.properties could not be read", e);
		}

		javaMailSender = new JavaMailSenderImpl();
		javaMailSender.setHost(this.host);
		javaMailSender.setProtocol(this.protocol);
		// Outside the try, so a port value that is not a number escapes as NumberFormatException
		// instead of IllegalStateException.
		javaMailSender.setPort(Integer.parseInt(this.port));
		javaMailSender.setDefaultEncoding(defaultEncoding);

		// Only the exact, case-sensitive string "true" enables credentials; otherwise neither the
		// user name, the password nor the timeout is applied.
		if (smtpAuth.equals("true")) {
			// 合法用户名、密码
			javaMailSender.setUsername(userName);
			javaMailSender.setPassword(password);

			// A fresh Properties object, so only the auth and timeout entries reach JavaMail, not
			// the whole file.
			p = new Properties();
			p.put("mail.smtp.auth", smtpAuth);
			p.put("mail.smtp.timeout", smtpTimeout);
			javaMailSender.setJavaMailProperties(p);
		}
	}

	/**
	 * 以文本格式发送邮件
	 * 
	 * @param mailFrom
	 *            发件人的邮件帐号
	 * @param mailTo
	 *            收件人的邮件帐号
	 * @param subject
	 *            邮件主题
	 * @param strText
	 *            邮件的文本内容
	 * @return a boolean value<br>
	 *         true - 邮件成功<br>
	 *         false - 邮件发送失败
	 */
	public boolean sendMailAsText(String mailFrom, String mailTo, String subject, String strText) {
		try {
			InternetAddress[] ads = InternetAddress.parse(mailTo);

            String[] toTitles = new String[ads.length];
            String[] mailTos = new String[ads.length];
            
            for (int i = 0; i < ads.length; i++) {
                mailTos[i]=ads[i].getAddress();
                toTitles[i]=ads[i].getPersonal();
            }
            
            // Only the first parsed sender is used; if the string holds no address, mailFrom keeps
            // its original value and fromTitle stays null.
            ads = InternetAddress.parse(mailFrom);
            String fromTitle = null;
            if (ads.length > 0) {
            	mailFrom = ads[0].getAddress();
            	fromTitle = ads[0].getPersonal();
            }
			return sendMailAsText(fromTitle, mailFrom, toTitles, mailTos, subject, strText);
		} catch (AddressException e) {
		    // A malformed address returns false without sending and without logging.
		    return false;
		}
	}

	public boolean sendMailAsText(String fromTitle, String mailFrom, String[] toTitles, String[] mailTos, String subject,
			String strText) {
		return sendMailAsText(fromTitle, mailFrom, toTitles, mailTos, null, subject, strText);
	}

	public boolean sendMailAsText(String fromTitle, String mailFrom, String[] toTitles, String[] mailTos, String[] mailCCs,
			String subject, String strText) {
		return sendMailAsText(fromTitle, mailFrom, toTitles, mailTos, mailCCs, subject, strText, null);
	}
	
	/**
	 * MessagingException from building the message is printed and gives false;
	 * JavaMailSenderImpl.send reports send failures as Spring's unchecked MailException, which is
	 * not caught here.
	 */
	public boolean sendMailAsText(String fromTitle, String mailFrom, String[] toTitles, String[] mailTos, String[] mailCCs,
			String subject, String strText, Hashtable<String, File> fileTable) {
		try {
			sendMail(fromTitle, mailFrom, toTitles, mailTos, mailCCs, subject, strText, false, fileTable);
			return true;
		} catch (MessagingException e) {
		    e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same address splitting as the text version, then routed to the HTML overloads so the body is
	 * sent as text/html.
	 */
	public boolean sendMailAsHtml(String mailFrom, String mailTo, String subject, String strText) {
		try {
			InternetAddress[] ads = InternetAddress.parse(mailTo);
            String[] toTitles = new String[ads.length];
            String[] mailTos = new String[ads.length];
            
            for (int i = 0; i < ads.length; i++) {
                mailTos[i]=ads[i].getAddress();
                toTitles[i]=ads[i].getPersonal();
            }
            
            ads = InternetAddress.parse(mailFrom);
            String fromTitle = null;
            if (ads.length > 0) {
            	mailFrom = ads[0].getAddress();
            	fromTitle = ads[0].getPersonal();
            }
			return sendMailAsHtml(fromTitle, mailFrom, toTitles, mailTos, subject, strText);
		} catch (AddressException e) {
		    return false;
		}
	}

	public boolean sendMailAsHtml(String fromTitle, String mailFrom, String[] toTitles, String[] mailTos, String subject,
			String strText) {
		return sendMailAsHtml(fromTitle, mailFrom, toTitles, mailTos, null, subject, strText);
	}

	public boolean sendMailAsHtml(String fromTitle, String mailFrom, String[] toTitles, String[] mailTos, String[] mailCCs,
			String subject, String strText) {
		return sendMailAsHtml(fromTitle, mailFrom, toTitles, mailTos, mailCCs, subject, strText, null);
	}

	private void sendMail(String fromTitle, String mailFrom, String[] toTitles, String[] mailTos, String[] mailCCs,
	        String subject, String strText, boolean html, Hashtable<String, File> fileTable) throws MessagingException {
		// The message is multipart only when at least one attachment is given, which addAttachment
		// below depends on; defaultEncoding applies to the headers and the body.
		MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(javaMailSender.createMimeMessage(),
		        (fileTable!=null && fileTable.size() > 0), defaultEncoding); // true表示允许使用多部份信息

		if (mailTos != null) {
	        if (toTitles != null) {
	            for (int i = 0; i < mailTos.length; i++) {
	                // Titles are matched to addresses by index; with three addresses and one
	                // title, the first gets the name and the other two are added bare.
	                if (i >= toTitles.length || toTitles.length==0) {
	                    mimeMessageHelper.addTo(mailTos[i]);
	                } else {
	                    try {
	                        mimeMessageHelper.addTo(mailTos[i], toTitles[i]);
	                    } catch (UnsupportedEncodingException e) {
	                        mimeMessageHelper.addTo(mailTos[i]);
	                    }
	                }
	            }
	        } else {
	            // With no titles at all, the whole array is set as the To list in one call.
	            mimeMessageHelper.setTo(mailTos);
	        }
		}
		if (mailFrom != null) {
		    // A null mailFrom leaves the From header unset here, and a sender name that cannot be
		    // encoded falls back to the bare address.
		    if (fromTitle != null) {
		        try {
		            mimeMessageHelper.setFrom(mailFrom, fromTitle);
		        } catch (UnsupportedEncodingException e) {
		            mimeMessageHelper.setFrom(mailFrom);
                }
		    } else {
		        mimeMessageHelper.setFrom(mailFrom);
		    }
		}
		if (mailCCs != null) {
		    mimeMessageHelper.setCc(mailCCs);			
		}
		if (subject != null) {
		    mimeMessageHelper.setSubject(subject);
		}
		if (strText != null) {
            // The html flag alone decides between text/html and text/plain for the body.
            if (html) {
                mimeMessageHelper.setText(strText, true);
            } else {
                mimeMessageHelper.setText(strText, false);
            }
		}
		
		// attachments
		if (fileTable != null) {
			// Each key becomes the attachment's file name and each value the file read for it;
			// Hashtable enumeration order is unspecified, so attachment order is not stable.
			for(Enumeration<String> e = fileTable.keys();e.hasMoreElements();) {
				String key = e.nextElement();
				File value = fileTable.get(key);
				mimeMessageHelper.addAttachment(key, value);
			}	
		}
		
		javaMailSender.send(mimeMessageHelper.getMimeMessage());
	}
	
	/**
	 * 以html格式发送邮件
	 * 
	 * @param mailFrom
	 *            发件人的邮件帐号
	 * @param subject
	 *            邮件主题
	 * @param strText
	 *            邮件的文本内容
	 * @return a boolean value<br>
	 *         true - 邮件成功<br>
	 *         false - 邮件发送失败
	 */
	public boolean sendMailAsHtml(String fromTitle, String mailFrom, String[] toTitles, String [] mailTos, String[] mailCCs, String subject,
			String strText, Hashtable<String, File> fileTable) {
		// Same error handling as sendMailAsText: MessagingException is printed and turned into
		// false.
		try {
			sendMail(fromTitle, mailFrom, toTitles, mailTos, mailCCs, subject, strText, true, fileTable);
			return true;
		} catch (MessagingException e) {
		    e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates its own instance through the private constructor instead of the shared one, and
	 * sends one HTML test mail using the configured user name as the sender.
	 */
	public static void main(String args[])
	{
		try {
			MailSender sendMail = new MailSender();
			boolean flag = sendMail.sendMailAsHtml(sendMail.userName, "user@mail.example", "测试", "测试test");
			System.out.println(flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
