/*
 * Shows one forum module's conversations as a paged, endlessly scrolling list. The module id comes
 * from the ARG_MODULE_ID argument. onActivityCreated builds the list with a header spacer and a
 * loading footer, then starts a LoadConversationsTask. That task fetches page pageIndex + 1 off
 * the main thread and appends it to the shared ConversationAdapter. Reaching the last row loads
 * the next page, while the refresh item and a result for request code 8 reset pageIndex and
 * hasMore and reload from the first page. Tapping a row stores its conversation in the shared
 * forum state and passes the conversation's id to the hosting activity, which must implement
 * ConversationSelectedListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import mel.vanuatu.news.feeds.ky.R;

import app.core.common.BackgroundTask;
import app.core.common.MenuTint;
import core.base.data.forum.Conversation;
import core.base.data.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import core.base.service.ForumService;
import app.core.util.ColorUtil;
import app.core.util.DateUtil;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	public ApplicationContext appContext;
	public View footerView;
	public ListView listView;
	public TextView emptyView;
	/**
	 * Index of the last page loaded successfully; -1 means none yet, so the next request asks for
	 * page 0. Only a successful load advances it.
	 */
	public int pageIndex = -1;
	/**
	 * Page size sent with each request; a page shorter than this marks the end of the data.
	 */
	public int pageSize = 20;
	public long moduleId;
	/**
	 * Cleared when a short page arrives. While it is false the scroll listener starts no load and
	 * the footer is removed. Refresh and a reload set it back to true.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll listener before it starts a page load; onPostExecute clears it after a
	 * successful load.
	 */
	public boolean loading = false;
	public ConversationSelectedListener listener;
	public ConversationAdapter adapter;

	/**
	 * The task running now or the one that ran last; scrolling and refresh replace it only once it
	 * has reached FINISHED.
	 */
	public LoadConversationsTask loadTask;
	public ForumModule forumModule;

	/**
	 * Fetches the next page on a background thread and merges it into the list on the main thread.
	 */
	public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumService.Result<ConversationPage>> {

		@Override
		public void onPreExecute() {
			// Hides the empty message during loading so it does not show beside the progress bar.
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public ForumService.Result<ConversationPage> doInBackground(Void... params) {
			try {
				// Asks for page pageIndex + 1 without changing pageIndex, so a failed request
				// leaves the index in place and the same page is requested next time.
				return appContext.forumManager.getConversations(moduleId, pageIndex + 1, pageSize);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				// A thrown exception is logged and turned into a null result, which onPostExecute
				// treats as a failure.
				return null;
			}

		}

		@Override
		public void onPostExecute(ForumService.Result<ConversationPage> result) {

			// The fragment may have been detached while the request ran; its views and resources
			// are unusable then, so the result is dropped.
			if (!isAdded()) {
				return;
			}
			
			// A page counts as loaded only when the call succeeded and carries a list; an empty
			// list still counts and advances pageIndex.
			if (result != null && result.success && result.data != null && result.data.conversations != null) {
				pageIndex += 1;
				// The first page creates the adapter over the returned list, choosing the card
				// layout by theme; later pages are appended with addAll.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Reattaches the adapter when this list view has none, as when the view was
					// rebuilt while a load was running.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// Example: with pageSize 20, a page of 13 sets hasMore to false and the footer is
				// removed. A page of exactly 20 keeps it, so one more request may return an empty
				// page that ends the list.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page, scrolls to the first row below the header spacer.
				if (pageIndex == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgress();

			} else {
				// Conversations already loaded stay shown; the empty view appears only when there are
				// none.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				// Uses the service's own message and falls back to the standard error string when
				// that message is null or empty.
				String error;
				if (result != null && result.message != null && result.message.length() > 0) {
					error = result.message;
				} else {
					error = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}
			fadeOutProgress();
		}

	}

	/**
	 * Binds conversations to theme-specific cards. The layout passed as itemLayout is the one
	 * inflated, and resource goes only to the superclass.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public List<Conversation> items;
		public ApplicationContext appContext;
		public LayoutInflater inflater;
		public int itemLayout;

		public ConversationAdapter(Context context, int resource, List<Conversation> items, int itemLayout) {
			super(context, resource, items);
			appContext = (ApplicationContext) context.getApplicationContext();
			// Refers to the same list the superclass holds, so rows added by addAll or removed by
			// clear are seen by getView through this field.
			this.items = items;
			this.itemLayout = itemLayout;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationViewHolder holder = null;

			try {
				// Inflates a new card only when no recycled row is given, and caches its child
				// views in a holder on the tag so recycled rows skip findViewById.
				if (convertView == null) {
					convertView = inflater.inflate(itemLayout, null, false);
					holder = new ConversationViewHolder();
					holder.authorView = convertView.findViewById(R.id.conversationauthor);
					holder.timeView = convertView.findViewById(R.id.conversationtime);
					holder.titleView = convertView.findViewById(R.id.conversationtitle);
					holder.contentView = convertView.findViewById(R.id.shortcontent);
					holder.avatarView = convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				var item = items.get(position);

				String avatarUrl = null;
				String author = null;

				// Author name and avatar come from the participants entry keyed by the author id.
				// That entry is read as a map with icon_url as a string and username as raw bytes.
				if (item.participants != null) {
					if (item.participants.containsKey(item.authorId)) {
						var map = (HashMap<String, Object>) item.participants.get(item.authorId);
						if (map.containsKey("icon_url")) {
							avatarUrl = (String) map.get("icon_url");
						}
						if (map.containsKey("username")) {
							// The username bytes are decoded with the platform default charset.
							author = new String((byte[]) map.get("username"));
						}
					}
				}

				//load avatar
				if (avatarUrl != null && avatarUrl.length() > 0) {
					var uri = Uri.parse(avatarUrl);
					var controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(uri);
					controllerBuilder.setAutoPlayAnimations(true);
					// Passing the old controller lets Fresco reuse it on a recycled row; a missing
					// or empty URL falls through to the theme's default avatar.
					controllerBuilder.setOldController(holder.avatarView.getController());
					var controller = controllerBuilder.build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Falls back to the raw author id when the participants data gives no username.
				if (author == null) {
					author = item.authorId;
				}

				holder.authorView.setText(author);

				if (item.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// Conversations from today show only the time and older ones the date, both in
					// the device's default time zone.
					if (DateUtil.isSameDay(item.date, new Date())) {
						holder.timeView.setText(DateUtil.formatTime(appContext, item.date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtil.formatDate(appContext, item.date, TimeZone.getDefault()));
					}
				} else {
					// A missing date leaves the time view visible but blank.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Colours are reapplied on each bind, so every row follows the current theme.
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// A row with a null or empty title collapses its title view.
				if (item.title != null && item.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(item.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				// Any binding error is logged, and the row is returned as far as it was filled.
				ErrorLogger.logException(ex);
			}

			return convertView;
		}

	}

	/**
	 * Sets the progress bar to GONE once its fade-out animation ends, so it stops taking up space
	 * after it fades.
	 */
	public class HideProgressListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

	public class ConversationViewHolder {
		public TextView contentView;
		public SimpleDraweeView avatarView;
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
	}

	/**
	 * Stores the hosting activity as the selection listener. An activity that does not implement
	 * it fails here with a ClassCastException, not later on a tap.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (ConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The application context is kept so the fragment can reach the shared managers and the
		// forum state.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		var view = getView();

		try {

			var actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);

			// The module id must be supplied as a long argument; if the arguments bundle is
			// missing, the failure is logged by the catch below and setup stops.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getModule(moduleId);

			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = view.findViewById(R.id.list);
			// The list starts hidden and is shown once a page with rows arrives.
			listView.setVisibility(View.GONE);			

			// Header spacer so the first row is not covered by the action bar
			View headerView = new View(getActivity());
			// The spacer is the action bar height plus 2 dp. Adding it as a non-selectable header
			// shifts every adapter position by one.
			headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F)));
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);
			listView.addHeaderView(headerView, null, false);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectItem(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last row, footer included, is on screen. Example: first
					// visible 15 plus 8 visible equals a total of 23.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!loading) {
							// Replaces only a finished task, so scrolling never starts a second
							// load while one runs and starts none while loadTask is null.
							if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
								loadTask = new LoadConversationsTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// The footer is added only while more pages are expected; onPostExecute removes it
			// when a short page arrives.
			if (hasMore) {
				var inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// On first creation the load starts. When the view is rebuilt after a finished load,
			// the existing adapter is reattached and the list or empty view is shown by its count.
			// A load still running fills the new views when it ends.
			if (loadTask == null) {
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			} else if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (adapter != null) {
					if (adapter.getCount() > 0) {
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					listView.setAdapter(adapter);
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}

	}

	/**
	 * Resolves the theme's actionBarSize in pixels, or -1 when the attribute is unset.
	 */
	public int getActionBarHeight() {
		var tv = new TypedValue();
		var attrs = new int[] { R.attr.actionBarSize };
		var ta = getActivity().obtainStyledAttributes(tv.data, attrs);
		int actionBarHeight = ta.getDimensionPixelSize(0, -1);
		// Recycling returns the TypedArray to the framework, so it is not read after this.
		ta.recycle();
		return actionBarHeight;
	}

	public final void fadeOutProgress() {
		try {
			// Skipped once the fragment has no view.
			if (getView() != null) {
				var progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				var hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				hideAnim.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(hideAnim);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public final void selectItem(int position) {
		// The header spacer is position 0, so list position 1 maps to adapter item 0.
		var item = adapter.getItem(position - 1);
		// The conversation is stored in the shared forum state before the listener is told, so the
		// next screen can read it.
		appContext.forumState.selectedConversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}

	public final void showProgress() {
		try {
			var progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used to open the new-conversation screen; a result of 1
		// triggers a full reload like refresh.
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null)
			{
				// Empties the adapter in place and hides both views until the new first page
				// decides which one to show.
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Reset to -1 so the reload asks for page 0 and further pages are allowed again.
			pageIndex = -1;
			hasMore = true;
			loadTask = new LoadConversationsTask();
			loadTask.execute();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			var itemRefresh = menu.findItem(R.id.menu_refresh);
			var itemNewConversation = menu.findItem(R.id.menu_new_conversation);

			// Both icons are tinted white when the action bar background calls for a white
			// foreground, and grey otherwise.
			if (ColorUtil.getForegroundColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				itemRefresh.setIcon(R.drawable.refresh);
				MenuTint.tintIcon(appContext, itemRefresh, R.color.white);
				itemNewConversation.setIcon(R.drawable.pencil_outline);
				MenuTint.tintIcon(appContext, itemNewConversation, R.color.white);
			} else {
				itemRefresh.setIcon(R.drawable.refresh);
				MenuTint.tintIcon(appContext, itemRefresh, R.color.grey600);
				itemNewConversation.setIcon(R.drawable.pencil_outline);
				MenuTint.tintIcon(appContext, itemNewConversation, R.color.grey600);
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		var id = item.getItemId();

		if (id == R.id.menu_new_conversation) {
			// A module that is not signed in opens sign-in instead; only the new-conversation
			// screen is started for a result, with request code 8.
			if (!forumModule.isSignedIn()) {
				var i = new Intent(appContext, ForumSignInActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(i);
			} else {
				var i = new Intent(appContext, ForumNewConversationActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(i, 8);
			}
		} else if (id == R.id.menu_refresh) {
			// Refresh is ignored while a load is still running.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (adapter != null)
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				pageIndex = -1;
				hasMore = true;
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		var itemRefresh = menu.findItem(R.id.menu_refresh);
		itemRefresh.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Implemented by the hosting activity; receives the module id and the id of the tapped
	 * conversation.
	 */
	public interface ConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

}
