/*
 * Builds the side menu as ordered section titles mapped to their item labels, varying the sections
 * by the numeric SiteId property. The LinkedHashMap keeps insertion order, so the order of the put
 * calls is the order in which sections appear.
 */
package com.syrefen.dentaltown.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.syrefen.dentaltown.models.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SideMenuDataLoader {

	// here you must return a linked hashmap with your data. (parent,children)
	public static LinkedHashMap<String, List<String>> getData( Activity activity ) {
		LinkedHashMap<String, List<String>> expandableListDetail = new LinkedHashMap<String, List<String>>();

		// Every section's items are filled first, and only some sections are then put into the
		// map, so lists left out are simply discarded.
		List<String> messageBoards 	= new ArrayList<String>();
        List<String> privateMessages   = new ArrayList<String>();
		List<String> magazine   	= new ArrayList<String>();
		List<String> continuingEducation   	= new ArrayList<String>();
		List<String> podcasts		= new ArrayList<String>();
		List<String> classifieds	= new ArrayList<String>();
		List<String> blogs 			= new ArrayList<String>();
		List<String> news 			= new ArrayList<String>();
		List<String> settings 		= new ArrayList<String>();
        
        boolean newHsApp = false;
        boolean articulate = false;
        
        // SiteId must parse as an integer, or Integer.parseInt throws NumberFormatException. It is
        // read again for each check.
        if ( Integer.parseInt(AppProperties.property(activity,"SiteId")) == 19 ) {
            newHsApp = true;
        }
        
        // Any SiteId of 18 or more sets articulate, and 19 also sets newHsApp.
        if ( Integer.parseInt(AppProperties.property(activity,"SiteId")) >= 18 ) {
            articulate = true;
        }
        
		// Adding child data
		messageBoards.add("Today's Active Topics");

        // Articulate sites get three Message Boards items instead of four.
        if ( !articulate ) {
            messageBoards.add("Today's Active Cases");
        }

        messageBoards.add("Forum Categories");
        messageBoards.add("My Recent Activity");

        privateMessages.add("Inbox");
        privateMessages.add("Sent");
        
        magazine.add("Read Current Issue");

        continuingEducation.add("View All Courses");
        continuingEducation.add("Course Categories");
        continuingEducation.add("My Courses");
        continuingEducation.add("Free To View");
		
		podcasts.add("Recent Podcasts");
		podcasts.add("Podcast Categories");
		podcasts.add("All Shows");
        
        classifieds.add("View All Ads");
        classifieds.add("Ad Categories");
        classifieds.add("My Ads");
		
		blogs.add("Recent Blog Posts");
		blogs.add("Blog Categories");
		blogs.add("All Blogs");
		
		news.add("Industry News");
		
		settings.add("Manage Subscriptions");
		settings.add("Preferences");
		settings.add("Feedback");
		settings.add("Contact Us");
		settings.add("Logout");

        // checkUserProfile runs before getInstance, so the singleton is read after the profile
        // check.
        User.checkUserProfile( activity );

        User _user = User.getInstance();

        if ( _user.isLoggedIn() && _user.isAdmin )
        {
            SharedPreferences settings_ = activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
            settings_.getBoolean("UseProductionApis", true);
        }

		//ALL PARENTS
		expandableListDetail.put("Message Boards", messageBoards);
		
        expandableListDetail.put("Private Messages", privateMessages);
        
        // Articulate sites omit the magazine and continuing education sections. For other sites
        // the magazine title depends on whether SiteId is 2, 3, 6 or anything else.
        if ( !articulate ) {
            
            if ( Integer.parseInt(AppProperties.property(activity,"SiteId")) == 2 ) {
                
                expandableListDetail.put("Dentaltown Magazine", magazine);
            }
            else if ( Integer.parseInt(AppProperties.property(activity,"SiteId")) == 3 ) {
                
                expandableListDetail.put("Hygienetown Magazine", magazine);
            }
            else if ( Integer.parseInt(AppProperties.property(activity,"SiteId")) == 6 ) {
                
                expandableListDetail.put("Orthotown Magazine", magazine);
            }
            else {
                
                expandableListDetail.put("Magazine", magazine);
            }
            
            expandableListDetail.put("Continuing Education", continuingEducation);
        }
        
        // Example: SiteId 19 skips these and, being articulate, also News, leaving Message Boards,
        // Private Messages and Settings & Help. SiteId 18 keeps Podcasts, Classifieds and Blogs.
        if ( !newHsApp ) {
            expandableListDetail.put("Podcasts", podcasts);
            expandableListDetail.put("Classifieds", classifieds);
            expandableListDetail.put("Blogs", blogs);
        }

        
        if ( !articulate ) {
            expandableListDetail.put("News", news);
        }
		
		// Settings & Help is always added last.
		expandableListDetail.put("Settings & Help", settings);
		
		return expandableListDetail;
	}
	
}
