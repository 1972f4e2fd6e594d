/*
 * Shows the cart list passed in by the caller, lets the user change quantities or remove entries,
 * and returns the edited list. The adapter and refreshCart share the goodsCart list: each button
 * edits it in place, then refreshCart recomputes the total and redraws. Closing or pressing back
 * returns result code 4, and buying now returns 5, each with the same list.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelio.order.R;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.GoodsCart;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AppListView;
import com.welmelio.order.util.AppUtil;

import java.io.Serializable;
import java.util.List;

public class GoodsCartActivity extends Activity implements OnClickListener{
	
	private List<GoodsCart> goodsCart;
	/**
	 * Read only when a minus button is tapped, so setting it after refreshCart in onCreate is
	 * fine. It defaults to true when the extra is missing.
	 */
	private Boolean modifyMenuAccess;
	private AppListView cartListView = null;
	private CartListViewAdapter cartListViewAdapter = null;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_cart);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Edited in place and sent back whole in every result intent.
		goodsCart = (List<GoodsCart>) getIntent().getSerializableExtra("cartData");
		
		cartListView = (AppListView)findViewById(R.id.goods_cart_list);
		cartListViewAdapter = new CartListViewAdapter(this);
		cartListView.setAdapter(cartListViewAdapter);
		
		findViewById(R.id.closeCart).setOnClickListener(this);
		findViewById(R.id.nowBuyBtn).setOnClickListener(this);
		
		this.refreshCart();
        
        modifyMenuAccess = getIntent().getBooleanExtra("modifyMenuAccess", true) ; 
	}

	
	private void refreshCart() {
		
		double totalPrice = 0;
		
		for(GoodsCart cart : goodsCart){
			// Each entry's unit total times its count: 12.5 × 2 plus 8 × 1 gives 33.0.
			totalPrice += (cart.getTotalPrice() * cart.getCount());
		}
		
		TextView total = (TextView) findViewById(R.id.cart_goods_item_total);
		total.setText("￥合计：" + String.valueOf(AppUtil.formatterDouble(totalPrice)));
		
		cartListViewAdapter.notifyDataSetChanged();
	}

	
	private class CartListViewAdapter extends BaseAdapter{
		
		private Context context;
		
		public CartListViewAdapter(Context context){
			this.context = context;
		}

		public int getCount() {
			return goodsCart.size();
		}

		public Object getItem(int position) {
			return goodsCart.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View contentView, ViewGroup viewGroup) {
			
			if(contentView == null){
				contentView = LayoutInflater.from(context).inflate(R.layout.cart_list_item, null);
			}
			
			// Bound again on every call, because contentView may be a recycled row showing another
			// item.
			final GoodsCart item = goodsCart.get(position);
			TextView name = (TextView) contentView.findViewById(R.id.cart_goods_item_name);
			TextView price = (TextView) contentView.findViewById(R.id.cart_goods_item_price);
			ImageView addBtn = (ImageView) contentView.findViewById(R.id.cart_add_btn);
			TextView count = (TextView) contentView.findViewById(R.id.cart_count);
			ImageView cutBtn = (ImageView) contentView.findViewById(R.id.cart_cut_btn);
			
			name.setText(item.getFinalName());
			price.setText("￥" + String.valueOf(item.getTotalPrice()));
			count.setText(String.valueOf(item.getCount()));
			
			addBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Changes the first entry whose dataId matches the tapped item.
					for(GoodsCart cart : goodsCart){
						if(cart.getDataId() == item.getDataId()){
							// 当前的商品加1
							cart.setCount(cart.getCount() + 1);
							refreshCart();
							break;
						}
					}
				}
			});
			
			cutBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Without this permission, quantities can still rise but never fall.
					if(!modifyMenuAccess){
						AppDialog.alert(CartListViewAdapter.this.context, "抱歉，您没有退单权限！");
						return;
					}
					
					for(final GoodsCart cart : goodsCart){
						if(cart.getDataId() == item.getDataId()){
							// Above 1 the count just drops. At 1 the entry is removed only after
							// the user confirms, and cancel leaves it unchanged.
							if(cart.getCount() > 1){
								cart.setCount(cart.getCount() - 1);
								refreshCart();
							}else{
								AppDialogWrap wrap = new AppDialogWrap(){

									@Override
									public void confirm() {
										goodsCart.remove(cart);
										refreshCart();
									}

									@Override
									public void cancel() {
										
									}
									
								};
								wrap.setMessage("确定要将此商品从购物车移除吗？");
								AppDialog.confirm(GoodsCartActivity.this, wrap);
							}
							
							break;
						}
					}
				}
			});
			
			return contentView;
		}
	}

	public void onClick(View view) {
		switch(view.getId()){
		case R.id.nowBuyBtn:
			Intent nowBuyIntent = new Intent();
			// Result code 5 sends the user on to buying. Closing uses 4, and both return the
			// edited list.
			nowBuyIntent.putExtra("cartData", (Serializable)goodsCart);
			setResult(5, nowBuyIntent);
			finish();
			break;
		case R.id.closeCart:
			Intent intent = new Intent();
			intent.putExtra("cartData", (Serializable)goodsCart);
			setResult(4, intent);
			finish();
			break;
		}
	}
	
	/**
	 * Back returns the same result as the close button, so quantity edits are not lost.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("cartData", (Serializable)goodsCart);
			setResult(4, intent);
			finish();
		}
		return false;
	}

}
