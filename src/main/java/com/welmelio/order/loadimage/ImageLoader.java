package com.welmelio.order.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.welmelio.order.bean.Good;
import com.welmelio.order.util.ImagesUtils;
import com.welmelio.order.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台下载商品图片，缓存在内存和FileManager的目录中，显示在ImageView上并交给商品保存
 */
public class ImageLoader {
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final Good bean, final ImageView iv, boolean flag, final int width) {
		iv.setTag(url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null && !cached.isRecycled()) {
			show(url, cached, bean, iv);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, width);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						show(url, bitmap, bean, iv);
					}
				});
			}
		});
	}

	private void show(String url, Bitmap bitmap, Good bean, ImageView iv) {
		bean.setBitmap(bitmap);
		// 行被复用后不再显示旧的图片
		if (url.equals(iv.getTag())) {
			iv.setImageBitmap(bitmap);
		}
	}

	private Bitmap load(String url, int width) {
		String dir = FileManager.getSaveFilePath();
		File file = dir.length() == 0 ? null : new File(dir, String.valueOf(url.hashCode()));
		Bitmap bitmap = file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null) {
			bitmap = NetworkUtils.getBitmap(url);
			if (bitmap != null && file != null) {
				try {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (Exception e) {
					// 仅缓存失败，图片照常显示
				}
			}
		}
		return bitmap == null || width <= 0 ? bitmap : ImagesUtils.compassBitmap(bitmap, width);
	}

	public void clearCache() {
		memoryCache.clear();
	}
}
