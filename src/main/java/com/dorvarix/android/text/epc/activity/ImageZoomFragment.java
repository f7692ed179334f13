/*
 * Displays one zoomable image. newInstence puts the image URL into the fragment arguments,
 * onCreate reads it back so a recreated fragment keeps it, and onViewCreated has Picasso load that
 * URL into the layout's TouchImageView.
 */
package com.dorvarix.android.text.epc.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvarix.android.text.epc.widget.TouchImageView;
import com.dorvarix.ps.text.R;
import com.squareup.picasso.Picasso;

public class ImageZoomFragment extends Fragment {

	private final String TAG = "ImageFragment";
	public static final String TITLE = "TITLE";
	private String url = "";
	private TouchImageView image;
	
	/**
	 * ImageZoomActivity calls this once per page. The one-entry Bundle holds only the url key that
	 * onCreate reads.
	 */
	public static final ImageZoomFragment newInstence(String url) {

		ImageZoomFragment f = new ImageZoomFragment();

		Bundle bundle = new Bundle(1);

		bundle.putString("url", 	 		url);

		f.setArguments(bundle);

		return f;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = 	getArguments().getString("url");
		Log.d(TAG, url +" - "+"onCreate");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, url +" - "+"onCreateView");
		View view = 								inflater.inflate(R.layout.image_fragment, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, url +" - "+"onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, url +" - "+"onViewCreated");

		image = 													(TouchImageView) view.findViewById(R.id.imageView);
		
		// Loading waits until onViewCreated because it needs the inflated TouchImageView as its
		// target.
		Picasso.with(getActivity()).load(url).into(image);
	}
}
