/*
 * Feeds an expandable list from a two-level map: each outer key is a group heading, each inner key
 * a product row, and each product holds a list of model maps. Insertion order of the
 * LinkedHashMaps fixes the on-screen order, because every position is resolved by copying a key
 * set into an array and indexing it. Group views expand themselves when drawn. Product rows show
 * the first model's name, prices and image, and a tap opens the detail screen with all models of
 * that product.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class u30_6_recommendations_adapter extends BaseExpandableListAdapter {
    private Activity activity;
	private LinkedHashMap<String, LinkedHashMap<String, ArrayList<LinkedHashMap<String, 
			String>>>> recommendations;
    
	public u30_6_recommendations_adapter(Activity a, LinkedHashMap<String, 
			LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>>> 
			recommendations_list) {
        activity = a;
        recommendations = recommendations_list;
    }
	
	@Override
	public int getGroupCount() {
		return recommendations.entrySet().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Resolves a group position to its inner map through the outer key order; a position
		// outside 0 to size minus 1 throws ArrayIndexOutOfBoundsException.
		LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>> products 
			= recommendations.get(recommendations.keySet().toArray()[groupPosition]);
		
		return products
			.entrySet().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return recommendations.get(recommendations.keySet().toArray()[groupPosition]);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		LinkedHashMap<String, ArrayList<LinkedHashMap<String, String>>> products 
			= recommendations.get(recommendations.keySet().toArray()[groupPosition]);
		
		return products.get(products.keySet().toArray()[childPosition]);
	}

	/**
	 * Every group and child reports id 0, and hasStableIds returns false, so the list does not
	 * rely on these ids.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
    class BrandViewHolder {
        TextView title;
        ImageView arrow;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {		
		
		// The parent is cast to ExpandableListView, so this adapter only works attached to one.
		// Expanding here keeps each group open whenever it is drawn, which is why the arrow image
		// is always set to one fixed state.
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
	    mExpandableListView.expandGroup(groupPosition);
		
		if (convertView == null) {
			convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.brand_item, null);
			
			BrandViewHolder holder = new BrandViewHolder();
	        holder.title = (TextView) convertView.findViewById(R.id.brand_title);
	        holder.arrow = (ImageView) convertView.findViewById(R.id.brand_arrow);
	        convertView.setTag(holder);
		}			
        BrandViewHolder holder = (BrandViewHolder) convertView.getTag();
        
		holder.title.setText((String) recommendations.keySet().toArray()[groupPosition]);	
		holder.title.setTextColor(Color.BLACK);	
		holder.arrow.setImageResource(R.drawable.close_dropdown_arrow_black);
		
		return convertView;
	}
	
    class ProductViewHolder {
        TextView name;
        TextView price;
        ImageView img;
    }

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.rug_item, null);
			
			ProductViewHolder holder = new ProductViewHolder();
	        holder.img = (ImageView) convertView.findViewById(R.id.rug_img);
	        holder.name = (TextView) convertView.findViewById(R.id.rug_name);
	        holder.price = (TextView) convertView.findViewById(R.id.rug_price);
	        convertView.setTag(holder);
		}			
		
        ProductViewHolder holder = (ProductViewHolder) convertView.getTag();
		
        // Unchecked cast of the value stored under the product key; final so the click listener
        // below can pass it on.
        final ArrayList<LinkedHashMap<String, String>> models = 
        	(ArrayList<LinkedHashMap<String, String>>) getChild(groupPosition, childPosition);
        
        // Only the first model supplies the row's name, prices and thumbnail, so each product list
        // needs at least one entry.
        LinkedHashMap<String, String> model = models.get(0);
        
		holder.name.setText(model.get("turnoutName"));
		
		// The format resource receives the euro price first and the sterling price second, both as
		// strings.
		String price = String.format(activity.getResources().getString(R.string.from_price_text), model.get("priceEuro"), model.get("priceSterling"));
		
		holder.price.setText(price);
		
		// Picasso loads small_imgSource asynchronously into the holder's ImageView.
		Picasso.with(activity).load(model.get("small_imgSource")).into(holder.img);
		
		// The listener goes on the whole row because isChildSelectable returns false. It is
		// replaced on each bind so a recycled row opens the product it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, a07_rug_detail.class);
				intent.putExtra("MODELS", models);
				activity.startActivity(intent);			
			}
		});
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}    
}
