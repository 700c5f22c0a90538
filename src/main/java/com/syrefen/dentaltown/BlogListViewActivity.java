/*
 * Shows blog posts in a BlogListViewFragment set up from the launch intent's extras. The extras
 * are copied into static fields, which every instance shares and which outlive this activity. Each
 * creation, first or restored, sets the same fields on the fragment. It always gets
 * handlingBlogPosts, gets category mode when a category ID is present, and gets post-detail mode
 * when a blog post is passed. Post-detail mode switches category mode back off. On first creation
 * the blog also goes in as the "param1" argument.
 */
package com.syrefen.dentaltown;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrefen.dentaltown.fragments.BlogListViewFragment;
import com.syrefen.dentaltown.models.Blog;
import com.syrefen.dentaltown.models.BlogCategory;
import com.syrefen.dentaltown.models.BlogPost;

public class BlogListViewActivity extends DT_Activity {

	public static final String BLOG = "com.syrefen.dentaltown.BLOG";
	public static final String CATEGORY = "com.syrefen.dentaltown.CATEGORY";
	public static final String BLOGPOST = "com.syrefen.dentaltown.BLOGPOST";
	public static final String PAGE_NUMBER = "com.syrefen.dentaltown.PAGE_NUMBER";

	private BlogListViewFragment fragment;
    public static Blog blog;
    public static BlogPost blogpost;
	public static String categoryID;
    public static BlogCategory category;

	public static final String CATEGORY_ID = "com.syrefen.dentaltown.CATEGORY_ID";
	public static final String BLOG_ID = "com.syrefen.dentaltown.BLOG_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blog_list_view);

        Bundle extras = getIntent().getExtras();
        // When there are no extras the static fields are not cleared, so they keep whatever an
        // earlier launch stored.
        if (extras != null) {
            blog = extras.getParcelable(BLOG);
            categoryID = extras.getString(CATEGORY_ID);
            category = extras.getParcelable(CATEGORY);
            blogpost = extras.getParcelable(BLOGPOST);
        }

		// The null check comes first because calling equals on a missing extra would throw.
		if (getIntent().getStringExtra("previous") != null) {
			if (getIntent().getStringExtra("previous").equals("podcasts")) {
				setTitle("Podcasts");
			}
        }

        if (savedInstanceState == null) {
            fragment = new BlogListViewFragment();

            Intent intent = getIntent();

            Bundle args = new Bundle();
            // The blog may be null here if no BLOG extra was passed.
            args.putParcelable("param1", blog);

            fragment.setArguments(args);

            //This will have the fragment load the blog posts.
            fragment.handlingBlogPosts = true;

			// Category mode depends on categoryID alone, so a passed CATEGORY without a
			// CATEGORY_ID is ignored.
			if (categoryID != null) {
				fragment.category = category;
				fragment.categoryID = categoryID;
				fragment.handlingBlogCategories = true;
			}
			
            // This check runs after the category one so detail wins. For example, with both a
            // category ID and a post, handlingBlogCategories ends false and handlingBlogPostDetail
            // ends true.
            if (blogpost != null) {
                fragment.blogpost = blogpost;
                fragment.handlingBlogPostDetail = true;
				fragment.handlingBlogCategories = false;
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_blog_list_view, fragment, "bloglist").commit();

        } else {
            //RETAINED FRAGMENT ALREADY EXISTS
            //Retained fragment is one that still exists from screen rotation,
            //so we don't want to re-load any data.

            fragment = (BlogListViewFragment) getSupportFragmentManager().findFragmentByTag("bloglist");

            // The mode fields are set again on the found instance, using the same rules as the
            // first-launch branch.
            fragment.handlingBlogPosts = true;
            if (categoryID != null) {
                fragment.category = category;
                fragment.categoryID = categoryID;
                fragment.handlingBlogCategories = true;
			}
            if (blogpost != null) {
                fragment.blogpost = blogpost;
                fragment.handlingBlogPostDetail = true;
				fragment.handlingBlogCategories = false;
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// No blog state is written here; the values come back from the static fields and the
		// intent's extras.
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onResume() {
        super.onResume();
        // No screen name is sent when the blog is null.
        if (blog != null) {
            ((MainApplication) getApplication()).sendGAScreenName("Viewing Blog Posts - " + blog.blogTitle);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
