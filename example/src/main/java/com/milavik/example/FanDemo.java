package com.milavik.example;

import com.milavik.ecomm.ECommError;
import com.milavik.ecomm.FanWebCgi;
import com.milavik.ecomm.web.CgiSession;

/**
 * An eComm 2 style transaction of the example application. Without a tidx
 * it creates a session, with one it joins it; the form value
 * <code>name</code> is kept in the session and the page <code>fandemo</code>
 * shows it. A session that is missing or timed out gets the page
 * <code>sessionerror</code>.
 */
public class FanDemo extends FanWebCgi
{
    private DemoItems items = new DemoItems(new String[] { "first", "second" });

    public void run() throws Exception
    {
        try
        {
            // A request without a tidx starts a new session. With a tidx, init joins that session
            // and throws ECommError if it is missing or timed out.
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
            // Only a name that was sent replaces the stored one, so a request without it keeps the
            // earlier value.
            sess.putSessData("name", name);
        }
        // getScreen comes from the subclass, so FanTags reuses this whole flow with its own
        // screen.
        parse(this, getScreen());
    }

    public String getScreen()
    {
        return "fandemo";
    }

    public boolean recordIsAvailable(String record)
    {
        return items.recordIsAvailable(record);
    }

    public String getRepeatValue(String record, String keyword)
    {
        return items.getRepeatValue(record, keyword);
    }

    public String getDataDirectory()
    {
        return getECommData().getConfigParameter("DataDirectory");
    }

    public int getDollarPrecision()
    {
        return 2;
    }

    public int getSharePrecision()
    {
        return 3;
    }

    public CgiSession getSessionInstance(String path, String client, String tidx, long timeout, boolean newSess) throws Exception
    {
        return new CgiSession(path, client, tidx, timeout, newSess);
    }

    public String getErrorLogTag()
    {
        return "FanDemo";
    }

    public String getInfoLogTag()
    {
        return "FanDemo";
    }
}
