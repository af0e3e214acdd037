package com.velsavio.activity;

import android.os.Bundle;

/**
 * The launcher activity: a Cordova activity that loads the start page named by config.xml.
 */
public class VelsaVioActivity extends AbstractVelsaVioActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
