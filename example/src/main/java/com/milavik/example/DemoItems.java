package com.milavik.example;

import com.milavik.ecomm.web.DefaultTemplateProcessing;

/**
 * The keywords of the example application's pages: the repeating record
 * <code>ITEM</code> with its field <code>ITEMNAME</code>, one record for
 * each item, as <code>^REPEAT:ITEM^ ... ^REPEATFIELD:ITEM:ITEMNAME^ ... ^ENDREPEAT^</code>.
 */
public class DemoItems extends DefaultTemplateProcessing
{
    private String[] items;
    private int current = -1;

    /**
     * Creates the keywords for the given items.
     *
     * @param items the values of the ITEM records
     */
    public DemoItems(String[] items)
    {
        this.items = items;
    }

    public boolean recordIsAvailable(String record)
    {
        if (!"ITEM".equals(record))
        {
            return false;
        }
        // current moves forward on every call, so the first call goes from -1 to 0. With two items
        // the calls return true, true, then false.
        current++;
        if (current < items.length)
        {
            return true;
        }
        // Going back to -1 once the items run out lets the next REPEAT block start again from the
        // first item.
        current = -1;
        return false;
    }

    public String getRepeatValue(String record, String keyword)
    {
        // current >= 0 stops a lookup made outside a repeat from reading index -1.
        if ("ITEM".equals(record) && "ITEMNAME".equals(keyword) && current >= 0)
        {
            return items[current];
        }
        return null;
    }
}
