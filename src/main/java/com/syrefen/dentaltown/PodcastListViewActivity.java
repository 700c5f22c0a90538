package com.syrefen.dentaltown;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.syrefen.dentaltown.fragments.BlogListViewFragment;
import com.syrefen.dentaltown.models.Blog;
import com.syrefen.dentaltown.models.BlogCategory;
import com.syrefen.dentaltown.models.BlogPost;

/**
 * Lists the podcast posts of one show (BLOG extra), or opens one of its posts (BLOGPOST extra).
 * Uses the same extras as BlogListViewActivity; the show's posts come from jPodcastGetPodcastPosts.
 */
public class PodcastListViewActivity extends DT_Activity {

	public static final String BLOG = "com.syrefen.dentaltown.BLOG";
	public static final String BLOGPOST = "com.syrefen.dentaltown.BLOGPOST";
	public static final String CATEGORY = "com.syrefen.dentaltown.CATEGORY";
	public static final String CATEGORY_ID = "com.syrefen.dentaltown.CATEGORY_ID";

	private Blog blog;
	private BlogPost blogpost;
	private String categoryID;
	private BlogCategory category;

	/**
	 * In show mode (handlingBlogPosts false) the list fragment asks for podcasts; here that means
	 * the posts of this show, which getBlogList fetches from jPodcastGetPodcastPosts.
	 */
	public static class ShowPostsFragment extends BlogListViewFragment {
		@Override
		public void getPodcasts(boolean clearList) {
			if (BlogListViewFragment.blog != null) {
				getBlogList(clearList);
			} else {
				super.getPodcasts(clearList);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blog_list_view);
		setTitle("Podcasts");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			blog = extras.getParcelable(BLOG);
			blogpost = extras.getParcelable(BLOGPOST);
			categoryID = extras.getString(CATEGORY_ID);
			category = extras.getParcelable(CATEGORY);
		}

		FragmentManager fm = getSupportFragmentManager();
		ShowPostsFragment fragment;
		if (savedInstanceState == null) {
			fragment = new ShowPostsFragment();
			Bundle args = new Bundle();
			args.putParcelable("param1", blog);
			fragment.setArguments(args);
		} else {
			fragment = (ShowPostsFragment) fm.findFragmentByTag("podcastlist");
		}

		// Fields are not kept by the fragment across recreation, so they are set on both paths.
		fragment.handlingBlogPosts = false;
		if (categoryID != null && category != null) {
			fragment.category = category;
			fragment.categoryID = categoryID;
			fragment.handlingBlogCategories = true;
			fragment.handlingBlogPosts = true;
		}
		if (blogpost != null) {
			fragment.blogpost = blogpost;
			fragment.handlingBlogPostDetail = true;
			fragment.handlingBlogCategories = false;
			fragment.handlingBlogPosts = true;
		}

		if (savedInstanceState == null) {
			fm.beginTransaction().add(R.id.content_blog_list_view, fragment, "podcastlist").commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (blog != null) {
			((MainApplication) getApplication()).sendGAScreenName("Viewing Blog Posts - " + blog.blogTitle);
		}
	}
}
