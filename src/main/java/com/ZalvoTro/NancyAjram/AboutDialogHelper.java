package com.ZalvoTro.NancyAjram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogHelper {

	/**
	 * Returns the dialog without showing it, so the caller must call show(). The title formats the
	 * app name into the title string resource.
	 */
	static AlertDialog createAboutDialog(final Context context) {
		final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		// The layout and the dialog are both built on this themed wrapper, so both take the
		// AboutDialog style. Strings are still read through the plain context.
		final Context themeContext = new ContextThemeWrapper(context, R.style.AboutDialog);
		final View view = View.inflate(themeContext, R.layout.about_dialog, null);

		final TextView appVersion = (TextView) view.findViewById(R.id.app_version);
		if (appVersion != null) {
			// The formatted version passes through Html.fromHtml, so any markup in the resource is
			// rendered rather than shown as text.
			appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersionName(context))));
		}

		final TextView appDeveloper = (TextView) view.findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			// The developer name is bold HTML placed into the format string, and the view is then
			// set visible.
			appDeveloper.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		final TextView buildVersion = (TextView) view.findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
		}

		final TextView copyright = (TextView) view.findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
		}

		// The separator is set visible, while the three branding views, the custom text and the
		// analytics notice below are all set to GONE.
		final View aboutSep = view.findViewById(R.id.about_separator);
		if (aboutSep != null) {
			aboutSep.setVisibility(View.VISIBLE);
		}

		final View aboutAndromo = view.findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}

		final View andromoLogo = view.findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}

		final View andromoBanner = view.findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		final TextView customText = (TextView) view.findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}

		DialogHelper.isAnalyticsEnabled();
		final View analyticsNotice = view.findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}

		// The OK button has a null listener, so pressing it only dismisses the dialog.
		return new AlertDialog.Builder(themeContext)
		.setTitle(title)
		.setView(view)
		.setPositiveButton(android.R.string.ok, null)
		.setIcon(R.drawable.ic_launcher_icon)
		.create();
	}

	/**
	 * Reads versionName from this app's own PackageInfo. A NameNotFoundException is swallowed and
	 * the empty default is returned.
	 */
	private static String getAppVersionName(Context context) {
		String appVersion = "";
		try {
			final String aPackageName = context.getPackageName();
			final PackageManager aPackageManager = context.getPackageManager();
			final PackageInfo aPackageInfo = aPackageManager.getPackageInfo(aPackageName, PackageManager.GET_META_DATA);
			appVersion = aPackageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException ignored) {
		}
		return appVersion;
	}
}
