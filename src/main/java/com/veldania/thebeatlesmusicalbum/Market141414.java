/*
 * Opens the store page named by the Market141414_sublink string resource. The link format depends
 * on which store MarketHelper reports, and every opened link goes through MarketHelper.openLink.
 */
package com.veldania.thebeatlesmusicalbum;

import android.content.Context;
import android.widget.Toast;

public class Market141414 {

    public void runIntent(Context context)
    {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market141414_sublink);
        if (MarketHelper.isAmazonStore())
        {
            String packageName = MarketHelper.extractPackageName(sublink);
            // An empty package name means the sublink yields none, so a short toast is shown
            // instead of opening anything.
            if (packageName.length() > 0)
            {
                String amazon_link = "amzn://apps/" + packageName;
                String market_link = "http://www.amazon.com/gp/mas/dl/" + packageName;
                MarketHelper.openLink(context, amazon_link, market_link);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketHelper.isAlternateStore())
        {
            String uri = MarketHelper.getAlternateStoreLink(context, sublink);
            // A null or empty alternate link opens nothing and shows no message.
            if (uri != null && !uri.equals(""))
            {
                MarketHelper.openLink(context, uri, uri);
            }
        }
        else
        {
            String app_link = "market://" + sublink;
            String market_link;
            // Sublinks starting with details? or developer? get an http web page under store/apps,
            // and dev? gets an https one there. Any other sublink goes directly under store.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
            {
                market_link = "http://play.google.com/store/apps/" + sublink;
            }
            else if (sublink.startsWith("dev?"))
            {
                market_link = "https://play.google.com/store/apps/" + sublink;
            }
            else
            {
                market_link = "http://play.google.com/store/" + sublink;
            }

            MarketHelper.openLink(context, app_link, market_link);
        }
    }

}
