/*
 * Lists every news event stored locally, newest first, and refreshes them from the backend. The
 * views are looked up in onCreateView. onActivityCreated then wires the listeners and does a first
 * database redraw and download. onResume repeats the redraw and the download. downloadNews shows
 * the swipe spinner and calls NetworkService; on success it redraws from the database instead of
 * using the events it received. Tapping a row opens NewsDetailsActivity with that event's eventId.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;

import java.util.List;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.views.ASImageButton;

public class NewsFragment extends HSEQFragment {
	
	// Views
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private ASImageButton buttonMenu;

	// Logic
	private NewsAdapter adapter;
	private View placeholder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.news_fragment, container, false);		
		super.setTopColor(view);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		listView = (ListView) view.findViewById(R.id.listView);
		placeholder = view.findViewById(R.id.placeholder);
		buttonMenu = (ASImageButton) view.findViewById(R.id.buttonMenu);

		return view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Redrawing on resume picks up read flags that NewsDetailsActivity saved while this
		// fragment was in the background.
		refreshListView();
		downloadNews();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Click Listeners
			
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity)getActivity()).toggle();	
			}
		});
		
		// VISUALS
				
		swipeRefreshLayout.setColorSchemeColors(
				getActivity().getResources().getColor(R.color.refresh_color_1),
				getActivity().getResources().getColor(R.color.refresh_color_2),
				getActivity().getResources().getColor(R.color.refresh_color_3),
				getActivity().getResources().getColor(R.color.refresh_color_4));

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				downloadNews();
			}
		});
		
		// NEWS
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Intent intent = new Intent (getActivity(), NewsDetailsActivity.class); 
				intent.putExtra("eventId", ((Event)adapter.getItem(position)).eventId);
				startActivity(intent );
			}
		});
		
		refreshListView();
		
		downloadNews();
	}
		
	/**
	 * Fetch the latest updates from the backend and updates the list automatically if needed
	 */
	private void downloadNews() {		
		swipeRefreshLayout.setRefreshing(true);
		NetworkService.getInstance().downloadEvents(null, Integer.MAX_VALUE, new NetworkService.OnEventsDownloadedListener() {			
			@Override
			public void onSuccess(List<Event> events) {
				// Exceptions are swallowed because the callback can arrive after the fragment has
				// detached, when getActivity() is null and getString() throws.
				try {
					swipeRefreshLayout.setRefreshing(false);
					// The events passed to onSuccess are ignored, so only events already saved to
					// the database show up.
					refreshListView();
				} catch (Exception e) {}
			}
			
			@Override
			public void onError(String errorMessage) {
				try {
					swipeRefreshLayout.setRefreshing(false);
					// On error the list keeps whatever the database held at the last redraw.
					Toast.makeText(getActivity(), getString(R.string.news_error), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {}
			}
		}, getActivity());
	}
	
	/**
	 * Fetch the latest updates from local database and updates the list automatically
	 */
	private void refreshListView() {
		// Refresh the list view from local database and display it
		List<Event> news = new Select().from(Event.class).orderBy("startDate DESC").execute();
				
		if (news.size() > 0) {		
			placeholder.setVisibility(View.GONE);
			
			// Update the list view (if neccessary)
			if (adapter == null || adapter.getCount() > news.size()) {
				adapter = new NewsAdapter(getActivity(), news);
				listView.setAdapter(adapter);
			} else {
				adapter.updateEverything(news);
				// The list is notified even when nothing was inserted, so changes to rows already
				// shown are redrawn too.
				adapter.notifyDataSetChanged();
			}
		} else {				
			// When the table is empty, the placeholder covers the list, and the adapter and its
			// rows are left as they are.
			placeholder.setVisibility(View.VISIBLE);
		}
	}
}
