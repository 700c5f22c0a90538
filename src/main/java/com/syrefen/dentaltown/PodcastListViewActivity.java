package com.syrefen.dentaltown;

import android.os.Bundle;

import com.syrefen.dentaltown.fragments.BlogListViewFragment;

/**
 * A show's podcast posts under the podcasts title, from the BLOG extra (the show), or one post from
 * the BLOGPOST extra; a post tapped here opens in this screen again.
 */
public class PodcastListViewActivity extends DT_Activity {

	/** The list fragment in podcast mode, where a show's posts come from jPodcastGetPodcastPosts. */
	public static class ShowPostsFragment extends BlogListViewFragment {
		@Override
		public void getPodcasts(boolean clearList) {
			getBlogList(clearList);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blog_list_view);
		setTitle("Podcasts");

		BlogListViewFragment fragment = (BlogListViewFragment) getSupportFragmentManager().findFragmentByTag("bloglist");
		if (fragment == null) {
			fragment = new ShowPostsFragment();
			Bundle args = new Bundle();
			args.putParcelable("param1", getIntent().getParcelableExtra(BlogListViewActivity.BLOG));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.content_blog_list_view, fragment, "bloglist").commit();
		}
		// A single post is read as on the blog screen.
		fragment.blogpost = getIntent().getParcelableExtra(BlogListViewActivity.BLOGPOST);
		fragment.handlingBlogPostDetail = fragment.blogpost != null;
		fragment.handlingBlogPosts = fragment.handlingBlogPostDetail;
	}
}
