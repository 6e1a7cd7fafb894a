/*
 * Opens the store page named by the Market91898_sublink resource in Amazon, an alternate store or
 * Google Play, whichever MarketHelper reports, and gives openLink an app URI plus a web URL for
 * each.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market91898 {
	public void runIntent(Context context) {
		
		Resources res = context.getApplicationContext().getResources();
		
		String asin = res.getString(R.string.Market91898_sublink);
		
		if (MarketHelper.isAmazonDevice()) {
			String amazonAsin = MarketHelper.getAmazonId(asin);
			if (amazonAsin.length() > 0) {
				MarketHelper.openLink(context, "amzn://apps/" + amazonAsin, "http://www.amazon.com/gp/mas/dl/" + amazonAsin);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isAlternateStore()) {
			String alternateLink = MarketHelper.getAlternateStoreId(context,asin);
			// A null or empty alternate link opens nothing and, unlike the Amazon branch, shows no
			// toast.
			if (alternateLink != null && !alternateLink.equals(""))
				MarketHelper.openLink(context,alternateLink,alternateLink);
		} else {
		
			String googlePlayId = "market://" + asin;
			
			String googlePlayWeb = "http://play.google.com/store/apps/" + asin;
			
			// For example details?id=x keeps the apps segment, while search?q=x maps to
			// store/search?q=x.
			if (!asin.startsWith("details?") && !asin.startsWith("developer?"))
				googlePlayWeb = "http://play.google.com/store/" + asin;
			
			MarketHelper.openLink(context, googlePlayId, googlePlayWeb);
		}
	}

	
}
