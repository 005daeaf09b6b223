package com.milavik.example;

import com.milavik.ecomm.ECommError;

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
    private DemoItems items = new DemoItems(new String[] { "first", "second" });

    public void run() throws Exception
    {
        try
        {
            init(getField("tidx") == null);
        }
        catch (ECommError e)
        {
            parse(this, "sessionerror");
            return;
        }
        String name = getField("name");
        if (name != null)
        {
            sess.putSessData("name", name);
        }
        parse(this, getScreen());
    }

    public String getScreen()
    {
        return "tags";
    }

    public boolean recordIsAvailable(String record)
    {
        return items.recordIsAvailable(record);
    }

    public String getRepeatValue(String record, String keyword)
    {
        return items.getRepeatValue(record, keyword);
    }

    public PublicKey getEncryptionKey()
    {
        return DemoKeys.PAIR.getPublic();
    }
}
