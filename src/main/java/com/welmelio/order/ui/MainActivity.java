/*
 * Hosts two tabs, MainPageActivity and OrderListActivity, in a TabHost whose own indicators are
 * not used for switching. A RadioGroup drives the switching instead: each checked radio button
 * selects a tab by its tag and restyles the custom tab icons and labels. The tab shown first comes
 * from the MAIN_PAGE_TAB extra, which holds a radio button id.
 */
package com.welmelio.order.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.welmelio.order.Constant;
import com.welmelio.order.R;

public class MainActivity extends TabActivity {
	
	String TAG = "TAG";
	RadioButton radioButton0;
	RadioButton radioButton1;
	RadioGroup radioGroup;
	private TabHost tabHost;  

   	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		String mainPage = getResources().getString(R.string.order);
		String orders = getResources().getString(R.string.consume);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		Intent intent = new Intent().setClass(this,MainPageActivity.class);
		// The tag and the indicator are the same localized string, and the radio listener later
		// looks the tab up by that string.
		TabHost.TabSpec spec = tabHost.newTabSpec(mainPage).setIndicator(mainPage).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this,OrderListActivity.class);
		spec = tabHost.newTabSpec(orders).setIndicator(orders).setContent(intent);
		tabHost.addTab(spec);
		
		radioGroup = (RadioGroup)findViewById(R.id.main_radio); 
		radioButton0 = (RadioButton)findViewById(R.id.radio_button0);
		radioButton1 = (RadioButton)findViewById(R.id.radio_button1);
		
		// Any id other than the two buttons falls back to the first tab and its style, so the tab
		// and the highlight never disagree.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {  
				switch (checkedId) {  
				case  R.id.radio_button0:
					tabHost.setCurrentTabByTag(mainPage);  
					setCheckedStyle(checkedId);
					break; 
				case R.id.radio_button1: 
					tabHost.setCurrentTabByTag(orders);
					setCheckedStyle(checkedId);
					break; 
				default:
					tabHost.setCurrentTabByTag(mainPage);  
					setCheckedStyle(R.id.radio_button0);
					break;
				} 
			}
		});
		
		// The extra holds a radio button id, not a tab index. It defaults to radio_button0, and
		// check() goes through the listener above to pick the tab.
		int currentTab = getIntent().getIntExtra(Constant.MAIN_PAGE_TAB, R.id.radio_button0);
		radioGroup.check(currentTab);
		
   	}
   	
   	
   	/**
   	 * Finds the tab views again on every call. Both cases set the same icons, so only the label
   	 * color, orange or cyan-blue, marks which tab is selected.
   	 */
   	private void setCheckedStyle(int id){
   		ImageView iv0 = (ImageView)findViewById(R.id.tab_iv0);
   		ImageView iv1 = (ImageView)findViewById(R.id.tab_iv1);
		TextView tv0 = (TextView)findViewById(R.id.tab_tv0);
	   	TextView tv1 = (TextView)findViewById(R.id.tab_tv1);
   		ColorStateList selected = getResources().getColorStateList(R.color.orange);
		ColorStateList normal = getResources().getColorStateList(R.color.cyan_blue);
   		switch (id) {
		case R.id.radio_button0:
			iv0.setImageResource(R.drawable.home);
			tv0.setTextColor(selected);
			iv1.setImageResource(R.drawable.order);
			tv1.setTextColor(normal);
			break;
		case R.id.radio_button1:
			iv0.setImageResource(R.drawable.home);
			tv0.setTextColor(normal);
			iv1.setImageResource(R.drawable.order);
			tv1.setTextColor(selected);
			break;
		}
   	}

}
