package com.welmelio.order.tool;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索提示：从（会被重新填充的）商品列表中找出名称包含输入文字的项
 */
public class GoodsFilterAdapter<T> extends ArrayAdapter<T> {
	private final List<T> all;

	public GoodsFilterAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, new ArrayList<T>());
		all = objects;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<T> found = new ArrayList<T>();
				for (T item : new ArrayList<T>(all)) {
					if (constraint != null && String.valueOf(item).contains(constraint)) {
						found.add(item);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				setNotifyOnChange(false);
				clear();
				addAll((List<T>) results.values);
				notifyDataSetChanged();
			}
		};
	}
}
