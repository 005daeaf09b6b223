package com.milavik.example;

import java.security.PublicKey;

/**
 * The eComm 2 style transaction of the example application's JSP page.
 * Like {@link FanDemo} it creates or joins the session and keeps the form
 * value <code>name</code>; then it parses the screen <code>tags</code>, whose
 * <code>wrap=</code> alias is <code>tags.jsp</code>. The loader forwards to the
 * page (page type 1) with this transaction bound under JSPUseBeanID, so it
 * gives the page its keywords, the <code>ITEM</code> records and the key of
 * the <code>encrypt</code> tag.
 */
public class FanTags extends FanDemo
{
    public String getScreen()
    {
        return "tags";
    }

    public PublicKey getEncryptionKey()
    {
        // This is the same pair Tags3 uses, so a token from either page is read back with the
        // private key of DemoKeys.PAIR.
        return DemoKeys.PAIR.getPublic();
    }
}
