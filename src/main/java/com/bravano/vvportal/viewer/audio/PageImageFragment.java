/*
 * Shows book pages as bitmaps in one or two ImageViews and renders rectangular slices of pages on
 * request. loadCurrentPage runs a SpreadLoadTask on the application executor that decodes the
 * stored image of currentPage, plus the following page in landscape spread mode, and puts them
 * into the views. When decoding fails it uses a shared blank bitmap instead. loadPages runs a
 * RenderTask that draws a slice through PdfPageRenderer and passes it, with its placement, to a
 * PageLoadListener. Each task is kept in a field so that a new request or recycleImages can cancel
 * it, and the book field must be set before either task runs.
 */
package com.bravano.vvportal.viewer.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.touchv.aj37cv1.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.connection.DbConnection;
import com.bravano.vvportal.db.core.connection.DbConnection2;
import com.bravano.vvportal.db.core.connection.DbConnectionManager;
import com.bravano.vvportal.db.core.connection.DbConnectionManager2;
import com.bravano.vvportal.util.DisplayUtil;
import com.bravano.vvportal.util.FileCacheUtil;
import com.bravano.vvportal.util2.FileUtil;
import com.bravano.vvportal.util.RecycleUtil;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import java.io.File;

public class PageImageFragment extends BaseViewerFragment {
	/**
	 * Receives a rendered slice on the main thread; left and top place the slice, while width and
	 * height are the full page or spread size the slice was cut from.
	 */
	public interface PageLoadListener {
		void onPageRendered(int left, int top, int width, int height, Bitmap bitmap);
	}

	/**
	 * Written by the background load: true when any page of the spread just loaded fell back to
	 * the blank bitmap.
	 */
	protected boolean showingPlaceholder;
	protected int currentPage = -1;
	protected RelativeLayout container;
	protected ImageView leftView;
	protected ImageView rightView;
	protected SpreadLoadTask pageTask;
	protected RenderTask renderTask;
	private PageLoadListener listener;
	protected BookState book;

	/**
	 * pages must hold eight values (width, height, left, top, sliceX, sliceY, sliceWidth,
	 * sliceHeight); with currentPage prepended that makes the nine RenderTask checks for, and any
	 * other count renders nothing and never calls the listener.
	 */
	public void loadPages(PageLoadListener listener, int []pages) {
		// Runs first, so even a null or empty request stops a render that is still pending.
		cancelRender();

		if (pages == null || pages.length == 0)
			return;

		int []temp = new int[pages.length + 1];
		temp[0] = currentPage;

		for (int i = 0; i < pages.length; i++) {
			temp[i + 1] = pages[i];
		}
		this.listener = listener;
		renderTask = new RenderTask();
		renderTask.executeOnExecutor(VVPApplication.instance.executor, temp);
	}

	/**
	 * A finished task is left in place; onPostExecute already clears the field on completion.
	 */
	public void cancelRender() {
		if (renderTask != null && renderTask.getStatus() != AsyncTask.Status.FINISHED) {
			renderTask.cancel(true);
			renderTask = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		recycleImages();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void loadCurrentPage() {
		// Unlike cancelRender this cancels without checking status, so a stale spread can never
		// overwrite the newer one.
		if (pageTask != null) {
			pageTask.cancel(true);
			pageTask = null;
		}
		pageTask = new SpreadLoadTask();
		pageTask.executeOnExecutor(VVPApplication.instance.executor, currentPage);
	}

	public void recycleImages() {
		// Both tasks are stopped before the bitmaps are released, so a late onPostExecute will not
		// put recycled bitmaps back into a view.
		if (pageTask != null && pageTask.getStatus() != AsyncTask.Status.FINISHED) {
			pageTask.cancel(true);
			pageTask = null;
		}
		cancelRender();
		releaseImage(leftView);
		if (rightView != null) {
			releaseImage(rightView);
		}
	}

	// The blank page bitmap is shared by every placeholder: it is cleared from the view, not
	// recycled.
	private static void releaseImage(ImageView view) {
		Drawable drawable = view == null ? null : view.getDrawable();
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap()
				== VVPApplication.instance.memoryCache.getBitmap("default_page_image_key")) {
			view.setImageDrawable(null);
		} else {
			RecycleUtil.recycleImageView(view);
		}
	}

	/**
	 * Loads the page images for a spread off the main thread, then shows them in leftView and
	 * rightView; its page fields shadow the fragment's and hold only the pages of this load.
	 */
	class SpreadLoadTask extends AsyncTask<Integer, Void, Bitmap[]> {
		private int currentPage = -1;
		private int nextPage = -1;
		/**
		 * Set on the worker thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		private boolean currentPlaceholder = false;
		private boolean nextPlaceholder = false;

		private Bitmap decodePage(int pageIndex, int width, int height) {
			if (isCancelled()) {
				return null;
			}
			String path = String.format(book.pageImagePathFormat, pageIndex);
			Bitmap bitmap = FileUtil.decodeEncryptedSampledBitmap(path,
					DemoTool.socialEIrelia(new int[]{12,34,1,25,34,22,1,12,14,27,34,12,34,1,25,34,22,1,12,14,27,34}), width, height);
			// A failed decode marks the matching page as a placeholder; the blank bitmap is built
			// once and cached under the same key releaseImage checks, so it is never recycled.
			if (bitmap == null) {
				if (pageIndex == currentPage) {
					currentPlaceholder = true;
				} else if (pageIndex == nextPage) {
					nextPlaceholder = true;
				}
				bitmap = VVPApplication.instance.memoryCache.getBitmap("default_page_image_key");
				if (bitmap == null) {
					bitmap = FileUtil.getBlankPageBitmap();
					if (bitmap != null) {
						VVPApplication.instance.memoryCache.putBitmap("default_page_image_key", bitmap);
					}
				}
			}
			return bitmap;
		}
		
		/**
		 * A placeholder is shown centred and unscaled on white, while a real page is stretched to
		 * fill the view; a null bitmap, meaning the page is out of range, clears the view to the
		 * blank page colour.
		 */
		private void showInto(ImageView view, Bitmap bitmap, boolean placeholder) {
			if(view != null) {
				if (bitmap != null) {
					if (placeholder) {
						view.setBackgroundColor(getResources().getColor(R.color.white));
						view.setScaleType(ImageView.ScaleType.CENTER);
					} else {
						view.setScaleType(ImageView.ScaleType.FIT_XY);
					}
					view.setImageBitmap(bitmap);
				} else {
					releaseImage(view);
					view.setBackgroundColor(getResources().getColor(R.color.viewer_blank_page_color));
				}
			}
		}

		private Bitmap[] loadSpread(int pageIndex) {
			Bitmap []bitmaps;

			if (!DisplayUtil.isLandscape() || book.singlePageMode) {
				this.currentPage = pageIndex;
				this.currentPlaceholder = false;
				Bitmap bitmap = null;
				// Valid pages run from 1 to pageCount; page 0 or anything past the end is left as
				// null.
				if (this.currentPage > 0 && this.currentPage < book.pageCount + 1) {
					bitmap = decodePage(this.currentPage, (int) book.pageWidth, (int) book.pageHeight);
				}
				bitmaps = new Bitmap[]{bitmap, null};

				if(currentPlaceholder) {
					showingPlaceholder = true;
				} else {
					showingPlaceholder = false;
				}
			} else {
				this.currentPage = pageIndex;
				this.nextPage = this.currentPage + 1;
				this.currentPlaceholder = false;
				this.nextPlaceholder = false;

				// Each half of a spread gets half the page width. Example: with pageCount 10 and
				// pageIndex 10, page 10 fills the left, page 11 is out of range and the right
				// stays null.
				int width = (int) book.pageWidth / 2;
				Bitmap left = null;
				Bitmap right = null;
				if (this.currentPage > 0 && this.currentPage < book.pageCount + 1) {
					left = decodePage(this.currentPage, width, (int) book.pageHeight);
				}
				if (this.nextPage > 0 && this.nextPage < book.pageCount + 1) {
					right = decodePage(this.nextPage, width, (int) book.pageHeight);
				}

				if(currentPlaceholder || nextPlaceholder) {
					showingPlaceholder = true;
				} else {
					showingPlaceholder = false;
				}
				bitmaps = new Bitmap[]{left, right};
			}
			return bitmaps;
		}

		@Override
		protected Bitmap[] doInBackground(Integer... params) {
			int pageIndex = params[0];
			if (isCancelled()) {
				return null;
			}
			return loadSpread(pageIndex);
		}

		@Override
		protected void onPostExecute(Bitmap[] result) {
			super.onPostExecute(result);
			// Cleared before the cancel check, so a finished task never blocks the next status
			// test.
			pageTask = null;
			if (isCancelled() || result == null) {
				return;
			}

			// The orientation is checked again here, so the spread is laid out for the mode in
			// force when the load finishes.
			if (DisplayUtil.isLandscape() && !book.singlePageMode) {
				if (result.length == 2) {
					showInto(leftView, result[0], currentPlaceholder);
					showInto(rightView, result[1], nextPlaceholder);
				}
			} else {
				showInto(leftView, result[0], currentPlaceholder);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onCancelled(Bitmap[] result) {
			super.onCancelled(result);
		}
	}

	/**
	 * Renders one slice; params[0] is the page and params[1..8] follow the order read in
	 * renderSlice, and the stored fields let onPostExecute report the slice's placement.
	 */
	class RenderTask extends AsyncTask<int[], Void, Bitmap> {
		private int pageIndex;
		private int width;
		private int height;
		private int left;
		private int top;
		private int sliceX;
		private int sliceY;
		private int sliceWidth;
		private int sliceHeight;

		private Bitmap renderSlice(int[] params) {
			if (params == null || params.length != (2 + 7))
				return null;

			pageIndex = params[0];
			width = params[1];
			height = params[2];
			left = params[3];
			top = params[4];
			sliceX = params[5];
			sliceY = params[6];
			sliceWidth = params[7];
			sliceHeight = params[8];

			// In spread mode the slice may lie on the left page, the right page or across both.
			if(DisplayUtil.isLandscape() && !book.singlePageMode) {
				int nextPage = pageIndex + 1;
				int halfWidth = width / 2;

				boolean missingLeft = isPageMissing(pageIndex);
				boolean missingRight = isPageMissing(nextPage);
				if (sliceX + sliceWidth <= halfWidth) {
					if (!missingLeft) {
						return renderPage(book.bookId, book.fingerprint, book.key, pageIndex, halfWidth, height, sliceX, sliceY, sliceWidth, sliceHeight);
					}
				} else 	if (sliceX < halfWidth && sliceX + sliceWidth > halfWidth) {
					if(missingLeft && !missingRight) {
						// With the left page missing, only the right part is drawn: sliceWidth
						// becomes 200, left moves right by 100, and the next page renders from x
						// 0.
						sliceWidth = sliceWidth - (halfWidth - sliceX);
						left = left + (halfWidth - sliceX);
						sliceX = 0;
						return renderPage(book.bookId, book.fingerprint, book.key, nextPage, halfWidth, height, sliceX, sliceY, sliceWidth, sliceHeight);
					} else if(!missingLeft && missingRight) {
						// With the right page missing, the slice is trimmed to the 100 pixels on
						// the left page.
						sliceWidth = halfWidth - sliceX;
						return renderPage(book.bookId, book.fingerprint, book.key, pageIndex, halfWidth, height, sliceX, sliceY, sliceWidth, sliceHeight);
					} else if(!missingLeft && !missingRight) {
						// With both pages present, each page renders its part, and the parts are
						// joined into one bitmap at offsets 0 and halfWidth - sliceX (100 in the
						// example).
						Bitmap first = renderPage(book.bookId, book.fingerprint, book.key, pageIndex, halfWidth, height, sliceX, sliceY, halfWidth - sliceX, sliceHeight);
						Bitmap second = renderPage(book.bookId, book.fingerprint, book.key, nextPage, halfWidth, height, 0, sliceY, sliceWidth - (halfWidth - sliceX), sliceHeight);
						if (first == null || second == null) {
							return null;
						}
						// The part bitmaps are recycled as soon as they are drawn, and only the
						// composite is returned.
						Bitmap temp = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_4444);
						Canvas canvas = new Canvas(temp);
						Rect from = new Rect(0, 0, first.getWidth(), first.getHeight());
						canvas.drawBitmap(first, from, from, null);
						RecycleUtil.recycleBitmap(first);

						Rect fromOther = new Rect(0, 0, second.getWidth(), second.getHeight());
						Rect toOther = new Rect(halfWidth - sliceX, 0, halfWidth - sliceX + second.getWidth(), second.getHeight());
						canvas.drawBitmap(second, fromOther, toOther, null);
						RecycleUtil.recycleBitmap(second);

						return temp;
					}
				} else if(sliceX >= halfWidth){
					if(!missingRight) {
						// A slice wholly on the right page is shifted into that page's own
						// coordinates.
						sliceX = sliceX - halfWidth;
						return renderPage(book.bookId, book.fingerprint, book.key, nextPage, halfWidth, height, sliceX, sliceY, sliceWidth, sliceHeight);
					}
				}
			} else {
				if(!isPageMissing(pageIndex)) {
					return renderPage(book.bookId, book.fingerprint, book.key, pageIndex, width, height, sliceX, sliceY, sliceWidth, sliceHeight);
				}
			}
			return null;
		}

		private Bitmap renderPage(int bookId, String fingerprint, final String key, int pageIndex, int width, int height,
								 int sliceX, int sliceY, int sliceWidth, int sliceHeight) {
			if(isCancelled()) {
				return null;
			}
			Bitmap result = null;
			// Both connections are opened for the renderer and closed in the finally block, so
			// they are released even when rendering throws.
			DbConnection dbConnection = DbConnectionManager.getInstance().openDatabase();
			DbConnection2 dbConnection2 = DbConnectionManager2.getInstance().openDatabase();
			try {
				String mergedFile = FileCacheUtil.getMergedFile(bookId, pageIndex, key).getAbsolutePath();
				String decodedFile = FileUtil.getDecodedFile(FileCacheUtil.getHashedBookFile(bookId, fingerprint));
				PdfPageRenderer renderer = new PdfPageRenderer();
				result = renderer.renderScaledPage(dbConnection, dbConnection2, bookId, pageIndex, mergedFile, decodedFile, width, height, sliceX, sliceY, sliceWidth, sliceHeight, fingerprint);
			} finally {
				DbConnectionManager.getInstance().closeDatabase();
				DbConnectionManager2.getInstance().closeDatabase();
			}
			return result;
		}

		/**
		 * A page counts as missing if it lies outside 1..pageCount, is the hidden last page, or
		 * has no merged file in the cache.
		 */
		private boolean isPageMissing(int pageIndex) {
			boolean result = false;
			if(pageIndex < 1 || pageIndex > book.pageCount) {
				result = true;
			}
			if(book.lastPageHidden && pageIndex == book.pageCount) {
				result = true;
			}
			File file = FileCacheUtil.getMergedFile(book.bookId, pageIndex, book.key);
			return file == null || !file.exists() || result;
		}

		@Override
		protected Bitmap doInBackground(int[]... params) {
			int[] pageParams = params[0];
			if (isCancelled()) {
				return null;
			}
			return renderSlice(pageParams);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The listener gets the left value as renderSlice adjusted it, so a slice trimmed on
			// its left side is still placed correctly.
			renderTask = null;
			if (isCancelled() || bitmap == null) {
				return;
			}
			if (listener != null) {
				listener.onPageRendered(left, top, width, height, bitmap);
			}
		}
	}
}
