/*
 * Loads an image from a URL on a background thread, keeps the raw bytes in a disk cache, and then
 * decodes the image and fits it into an ImageView on the UI thread. doInBackground looks up a hash
 * of the URL in one DiskLruCache shared by the whole process, which it opens on first use under a
 * shared lock. On a miss it streams the URL body into the cache and reads it back. onPostExecute
 * waits until the view has a size, then display downsamples the image and crops it, or masks it to
 * a circle, as the flags say.
 */
package travel.year.one.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import travel.year.one.activities.Application;

public class DownloadImageTask extends AsyncTask<String, Void, byte[]>
{
	private ImageView bmImage;
	/**
	 * When circle is true it takes precedence over scale; the circular path does the same
	 * center-crop as scale before masking.
	 */
	private boolean scale, circle;
	/**
	 * Percentage of the fitted image's height, from the top, that getCircularImage leaves
	 * transparent; the three-argument constructor sets it to 0, which clears nothing.
	 */
	private double proc;
	/**
	 * Counts how many times onPostExecute has run, including the first, while waiting for the view
	 * to be laid out.
	 */
	private int cnt = 0;
	
	/**
	 * Guards both the lazy opening of cache and every get and edit on it, because tasks can run on
	 * several threads.
	 */
	private static Object lock = new Object();
	/**
	 * Shared by every task; it holds one value per key and is capped at 10 MiB.
	 */
	private static DiskLruCache cache = null;
	
	public DownloadImageTask(ImageView bmImage, boolean scale, boolean circle)
	{
		this.bmImage = bmImage;
		this.scale = scale;
		this.circle = circle;
		proc = 0.0;
	}
	
	public DownloadImageTask(ImageView bmImage, boolean scale, boolean circle, final double proc)
	{
		this.bmImage = bmImage;
		this.scale = scale;
		this.circle = circle;
		this.proc = proc;
	}
	
	@Override
	protected byte[] doInBackground(final String... urls)
	{
        final String urldisplay = urls[0];
        // The cache key is the decimal form of the absolute hashCode, so two URLs with the same
        // hashCode share one entry.
        final String hash = "" + Math.abs(urldisplay.hashCode());
        byte[] result = null;
        
        try
        {
        	synchronized(DownloadImageTask.lock)
        	{
	        	if(DownloadImageTask.cache == null)
	        	{
	        		File cache_dir = getDiskCacheDir("oyy_photos");
					DownloadImageTask.cache = DiskLruCache.open(cache_dir, 1, 1, 10 * 1024 * 1024);
	        	}
	        	
    	      	// get returns null on a miss, and result then stays null.
    	      	final DiskLruCache.Snapshot snapshot = DownloadImageTask.cache.get(hash);
 	            if (snapshot != null) result = StringUtils.getBytes(snapshot.getInputStream(0));
        	}

	        if(result == null)
	        {
	        	// The connection opens outside the lock, but the copy to disk runs inside it, so
	        	// concurrent misses are written one at a time.
	        	final InputStream in = new URL(urldisplay).openStream();

	        	synchronized(DownloadImageTask.lock)
	        	{
		        	final DiskLruCache.Editor editor = DownloadImageTask.cache.edit(hash);
		        	try
		        	{
			        	final OutputStream out = editor.newOutputStream(0);
			        	
			            StringUtils.copyStream(in, out);
			            
			            // The entry becomes readable only after commit; without it the finally
			            // block aborts the edit.
			            editor.commit();
		        	}
		        	finally
		        	{
		        		// a broken download gives the entry up, so that a later one can write it
		        		in.close();
		        		editor.abortUnlessCommitted();
		        	}

		            // The bytes are read back from the committed entry, so the caller gets exactly
		            // what was stored.
		            final DiskLruCache.Snapshot snapshot = DownloadImageTask.cache.get(hash);
		            result = StringUtils.getBytes(snapshot.getInputStream(0));
	        	}
	        }
        }
        catch (Exception e) {}

        // Any exception above leaves this null, and display then sets nothing on the view.
        return result;
    }
	
	private File getDiskCacheDir(final String uniqueName)
	{
		final Context context = Application.getContext();
	    final String cachePath = context.getCacheDir().getPath();
	    
	    return new File(cachePath + File.separator + uniqueName);
	}
	
	@Override
	protected void onPostExecute(final byte[] result)
	{
		// view not laid out yet: retry after layout, at most 10 times
		if(bmImage.getHeight() == 0 && bmImage.getWidth() == 0 && ++cnt < 10)
			bmImage.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs this method again from the view's message queue. When cnt reaches 10,
					// display is called anyway, and with no size it does nothing.
					onPostExecute(result);
				}
			});
		
		else display(result);
	}
	
	private void display(final byte[] data)
	{
		// Needs data and at least one nonzero dimension; otherwise the view keeps its current
		// image.
		if(data != null && (bmImage.getHeight() != 0 || bmImage.getWidth() != 0))
		{
			Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			if(result != null)
			{
				// Example: a 4000x3000 image for a 500x400 view gives ratio 4, so the scaled
				// bitmap is 1000x750.
				int ratio = calculateInSampleSize(result.getWidth(), result.getHeight(), bmImage.getWidth(), bmImage.getHeight()); // avoid scaling up
				result = Bitmap.createScaledBitmap(result, result.getWidth() / ratio, result.getHeight() / ratio, true);
				
				if(circle) bmImage.setImageBitmap(getCircularImage(scaleCropToFit(result, bmImage.getWidth(), bmImage.getHeight()), proc));
				else if(scale) bmImage.setImageBitmap(scaleCropToFit(result, bmImage.getWidth(), bmImage.getHeight()));
				else bmImage.setImageBitmap(result);
			}
		}
	}

	/**
	 * Doubles the ratio while half of both source dimensions still exceeds the requested ones. For
	 * 4000x3000 against 500x400, the halves go 2000x1500, then 1000x750, then 500x375, and the
	 * loop stops at 4. The result is at least 1.
	 */
	private static int calculateInSampleSize(final int width, final int height, final int reqWidth, final int reqHeight)
	{
	    int inSampleSize = 1;
	    
	    int half_height = height / 2;
    	int half_width = width / 2;
	
	    while(half_height > reqHeight && half_width > reqWidth)
	    {
	    	inSampleSize *= 2;
	        half_height /= 2;
	        half_width /= 2;
	    }
	
	    return inSampleSize;
	}
	
	private static Bitmap getCircularImage(final Bitmap bitmap, final double proc)
	{
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		// The crop is clamped to 0 through height-1. With height 200 and proc 10, crop is 20.
		final int crop = Math.min(height-1, Math.max(0, (int)(height*proc/100)));
		final Bitmap cropped_bitmap = Bitmap.createBitmap(bitmap, 0, crop, width, height-crop);
		final Bitmap moved_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas move_canvas = new Canvas(moved_bitmap);
		
		// The lower part is drawn back at its own offset, so those rows keep their place and the
		// top crop rows of moved_bitmap stay transparent.
		move_canvas.drawBitmap(cropped_bitmap, 0, crop, new Paint());

		final Bitmap circle_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final BitmapShader bitmap_shader = new BitmapShader(moved_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		final Paint paint = new Paint();
		
		paint.setShader(bitmap_shader);
		paint.setAntiAlias(true);
		paint.setDither(true);

		final Canvas c = new Canvas(circle_bitmap);

		// The circle has radius width/2 and is centered in the bitmap; everything outside it stays
		// transparent.
		c.drawCircle(width / 2, height / 2, width / 2, paint);

		return circle_bitmap;
	}
	
	/**
	 * Scales the image by the larger of the two ratios so it covers the target, then keeps the
	 * centered target-sized area. For 1000x750 into 500x400, the scales are 0.5 and 0.533, the
	 * image becomes 533x400, and startX is 16.
	 */
	private static Bitmap scaleCropToFit(final Bitmap original, final int targetWidth, final int targetHeight)
	{
	    //Need to scale the image, keeping the aspect ratio first
	     
	    final int width = original.getWidth();
	    final int height = original.getHeight();
	     
	    final float widthScale = (float)targetWidth / width;
	    final float heightScale = (float)targetHeight / height;
	     
	    float scaledWidth;
	    float scaledHeight;
	    int startX = 0;
	    int startY = 0;
	     
	    if(widthScale > heightScale)
	    {
	        scaledWidth = targetWidth;
	        scaledHeight = height * widthScale;
	        //crop height
	        startY = (int) ((scaledHeight - targetHeight) / 2);        
	    }
	    else
	    {
	        scaledHeight = targetHeight;
	        scaledWidth = width * heightScale;
	        //crop width
	        startX = (int) ((scaledWidth - targetWidth) / 2);
	    }
	     
	    //First scale the image
	    Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int)scaledWidth, (int)scaledHeight, true);
	     
	    //Then crop it
	    return Bitmap.createBitmap(scaledBitmap, startX, startY, targetWidth, targetHeight);
	}
}
