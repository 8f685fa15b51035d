package org.brametro.bootstrap4.cryptmail;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.web.util.HtmlUtils;

/**
 * Crypte l'adresse email
 * 
 * Destiné à l'affichage pour l'utilisateur uniquement, pas pour
 * concaténation avec "mailto:"...
 */
public class CryptMailTag extends TagSupport {

  public static final long serialVersionUID = 1L;
  
  private String email;
  
  private String subject;

  private String body;
  
  
  /**
   * Le label à afficher si l'on ne veut pas voir l'email
   */
  private String label;
  
  @Override
  public int doEndTag() throws JspException {
    // Construction de l'adresse URL
    if(email==null) {
      // L'adresse email est obligatoire
      throw new JspException("'cryptmail' attribute 'email' is mandatory");  
    }
    String obf;
    try {
      // The email is required; subject, body and label are optional.
      obf = obfuscate(email,subject,body,label);
    } catch (UnsupportedEncodingException e) {
      throw new JspException(e);
    }
    JspWriter writer = pageContext.getOut();
    try {
      writer.print(obf);
    } catch (IOException e) {
      throw new JspException(e);
    }
    
    return EVAL_PAGE;
  }
  
  private static String obfuscate(String email,String subject,String body,String label) throws UnsupportedEncodingException {
    String fullEmail = "mailto:"+email;
    // '?' is added only when there is at least one parameter, and '&' only when both subject and
    // body are present.
    if(subject!=null||body!=null) {
      fullEmail += '?';
    }
    if(subject!=null) {
      // URLEncoder uses form encoding, which turns spaces into '+'. A literal '+' is already
      // encoded as %2B, so this replacement only changes spaces to %20.
      fullEmail += "subject="+URLEncoder.encode(subject, "UTF-8").replaceAll("\\+", "%20");
    }
    if(body!=null) {
      if(subject!=null) {
        fullEmail += "&";
      }
      fullEmail += "body="+URLEncoder.encode(body, "UTF-8").replaceAll("\\+", "%20");
    }
    
    String outputText = label!=null ? label : email;
    String linkStr = "<a href=\"" + HtmlUtils.htmlEscape(fullEmail) + "\">" + HtmlUtils.htmlEscape(outputText)  + "</a>";
    
    // Le lien est placé dans des chaines JavaScript entre quotes simples, il faut donc les protéger
    linkStr = linkStr.replaceAll("'", "\\\\'");

    // Le lien est découpé en trois morceaux, recomposés dans le bon ordre par le script
    int iCut1 = linkStr.length() / 3;
    // Example: a 100-character link is cut at 33 and 66, giving parts of 33, 33 and 34 characters.
    int iCut2 = 2 * iCut1;
    String a = linkStr.substring(0, iCut1);
    String b = linkStr.substring(iCut1, iCut2);
    String c = linkStr.substring(iCut2);

    // The parts are declared in the order b, c, a, and document.write(a+b+c) restores the original
    // order.
    String toEncode = "var b='" + b  + "';" +"var c='" + c + "';" + "var a='" + a + "';" +
            "document.write(a+b+c);";
    String hex = "0123456789ABCDEF";
    StringBuilder r = new StringBuilder();
    r.append("<script type=\"text/javascript\">eval(unescape('");
    // Tout caractère hors de cette liste est encodé en %XX
    String allowedCharacters = "bcdfghjklmnpqrstvwxz0123456789";
    for (int i = 0; i < toEncode.length(); i++) {
      char ch = toEncode.charAt(i);
      if (allowedCharacters.indexOf(ch) >= 0) {
        r.append(ch);
      } else if (ch < 256) {
        // Two hex digits for Latin-1 characters. Example: 'a' (97) gives 97/16 = 6 and 97%16 = 1,
        // so "%61".
        r.append('%').append(hex.charAt(ch / 16)).append(hex.charAt(ch % 16));
      } else {
        // Caractère hors Latin-1 : notation %uXXXX reconnue par unescape()
        r.append("%u").append(hex.charAt((ch >> 12) & 0xF)).append(hex.charAt((ch >> 8) & 0xF))
          .append(hex.charAt((ch >> 4) & 0xF)).append(hex.charAt(ch & 0xF));
      }
    }
    r.append("'))</script>\n");
    // Shown instead of the address when scripts do not run.
    r.append("<object><noscript>Activate JavaScript to see email address</noscript></object>");
    return r.toString();
  }


  public void setEmail(String email) {
    this.email = email;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setLabel(String label) {
    this.label = label;
  }
  
}
