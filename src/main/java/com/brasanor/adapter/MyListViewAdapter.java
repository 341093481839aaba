/*
 * Binds a list of maps to list rows, showing each map's "title" and "lrrq" values in two text
 * views. getView reuses convertView and keeps its view lookups in a holder stored as the view's
 * tag. Because imgid is set to "0" at the top of getView, every call takes the text-only layout
 * and the NewsViewHolder path. The other branch inflates a layout with an image and tags the
 * ImageView with a URL so an AsyncImageLoader callback can find it later. refreshData swaps the
 * whole list.
 */
package com.brasanor.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasanor.hfmisfy.R;
import com.brasanor.utils.AndroidUtil;
import com.brasanor.utils.AsyncImageLoader;
import com.brasanor.utils.DataUrlKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyListViewAdapter extends BaseAdapter{
	/**
	 * The constructor and refreshData store the caller's list reference without copying it, so a
	 * null list makes getCount throw.
	 */
	private List<Map> data = new ArrayList<Map>();
	private Context mContext;
	/**
	 * One loader per adapter, sized by the item image width and height constants.
	 */
	AsyncImageLoader asyncImageLoader = new AsyncImageLoader(AndroidUtil.ITEM_IMG_WIDTH,AndroidUtil.ITEM_IMG_HEIGHT);
	public MyListViewAdapter(Context context, List<Map> data) {
		this.mContext = context;
		this.data = data;
	}
	/**
	 * Replaces the backing list, then calls notifyDataSetChanged so the list asks for counts and
	 * rows again.
	 */
	public void refreshData(List<Map> data){
		this.data = data;
		notifyDataSetChanged();
	};

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String imgid = "0";
		NewsViewHolder holder = null;
		NewsViewsHolderWithImg holderWithImg=null;
		//通过官方提供的convertview机制来减少列表项的内容
		final ViewGroup listview = parent;
		if(convertView==null){
			if(imgid==null||imgid.equals("0")){
				holder = new NewsViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_item_layout,null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.news_item_title);
				holder.tv_description = (TextView) convertView.findViewById(R.id.news_item_description);
				
				convertView.setTag(holder);
			}else{
				holderWithImg = new NewsViewsHolderWithImg();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_item_layout_withimg,null);
				holderWithImg.tv_title = (TextView) convertView.findViewById(R.id.news_item_title);
				holderWithImg.tv_description = (TextView) convertView.findViewById(R.id.news_item_description);
				holderWithImg.iv_imgs = (ImageView) convertView.findViewById(R.id.news_item_img);
				convertView.setTag(holderWithImg);
			}
			
		}else{
			// A recycled view carries the holder set when it was inflated, so this cast must match
			// the layout chosen above.
			if(imgid==null||imgid.equals("0")){
				holder = (NewsViewHolder)convertView.getTag();
			}else{
				holderWithImg = (NewsViewsHolderWithImg)convertView.getTag();
			}
		}
		if(imgid==null||imgid.equals("0")){
			holder.tv_title.setText((CharSequence) data.get(position).get("title"));
			holder.tv_description.setText((CharSequence) data.get(position).get("lrrq"));
		}else{
			holder.tv_title.setText((CharSequence) data.get(position).get("title"));
			holder.tv_description.setText((CharSequence) data.get(position).get("lrrq"));
			// Tagging with the same URL that is passed to loadDrawable lets the callback find this
			// ImageView through findViewWithTag on the list.
			holderWithImg.iv_imgs.setTag(DataUrlKeys.finoaurl+"topimages/"+7365+".jpg");
			Drawable cachedImage = asyncImageLoader.loadDrawable(DataUrlKeys.finoaurl+"topimages/7365.jpg",
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listview
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null&&imageDrawable!=null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							} else {
								try{
									imageViewByTag.setImageResource(R.drawable.sync);
								}catch(Exception e1){
									
								}
								
							}
						}
					});
			// Shows the sync placeholder first, and a non-null drawable returned by loadDrawable
			// replaces it at once.
			holderWithImg.iv_imgs.setImageResource(R.drawable.sync);
			if (cachedImage != null) {
				holderWithImg.iv_imgs.setImageDrawable(cachedImage);
			}
		}
		// Finds both text views by id again and sets them from the same keys. Each value is cast
		// to CharSequence, so a non-text value throws ClassCastException.
		TextView news_item_description = (TextView)convertView.findViewById(R.id.news_item_description);
		news_item_description.setText((CharSequence) data.get(position).get("lrrq"));
		TextView news_item_title = (TextView)convertView.findViewById(R.id.news_item_title);
		news_item_title.setText((CharSequence) data.get(position).get("title"));
		return convertView;
	}
	
	public class NewsViewsHolderWithImg {
		TextView tv_title;
		TextView tv_description;
		ImageView iv_imgs;
		
	}
	public class NewsViewHolder {
		TextView tv_title;
		TextView tv_description;
	}
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i("按钮1点击", "1111111111111111111111111111111111111111111111");
		}
	};
}
