package com.syrefen.dentaltown;

import android.os.Bundle;

/**
 * BlogListViewActivity under the podcasts title: the same extras (BLOG, BLOGPOST, CATEGORY_ID and
 * CATEGORY) and the same list; a post tapped here opens in this screen again.
 */
public class PodcastListViewActivity extends BlogListViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Podcasts");
	}
}
