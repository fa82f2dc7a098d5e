/*
 * Describes each page of the scanner's gallery as an Item: either a placeholder with no files, or
 * a page whose image and state files all share one path stem built from a folder and the page ID.
 * Path getters add a fixed suffix to that stem, and the removal methods and getScanningResult are
 * built on those getters. Flags, the contour and the quality figures record how far processing has
 * gone; reset deletes the files and then clears them, and copyFrom copies them from another item.
 */
package com.e1c.mobile.recogn;

import android.net.Uri;

import androidx.annotation.Keep;

import java.io.File;

/**
 * Holds the page record of the scanner's gallery.
 */
public final class Gallery {

	public static class Item {

		/**
		 * For a real page the stem is the folder plus "i" and the ID, e.g. ID 3 in "/pages" gives
		 * "/pages/i3"; a placeholder keeps basePath null.
		 */
		public Item(int ID, String basePath, boolean isPlaceholder, int orientation) {
			this.mID = ID;
		
			if (!isPlaceholder)
				this.basePath = new File(basePath, "i" + ID).getAbsolutePath();
		
			this.isPlaceholder = isPlaceholder;
			this.orientation = orientation;
		}
	
		/**
		 * Gives ID 0, not a placeholder, and no basePath until one is assigned.
		 */
		public Item() {
			mID = 0;
			isPlaceholder = false;
		}
	
		public final boolean isPlaceholder;
		public int orientation;
		public int filterIndex;

		public int photoRotation;

		@Keep
		public boolean mDocIsCaptured;
	
		@Keep
		public final int mID;

		public String basePath;

		/**
		 * The suffix goes after the extension, e.g. "/pages/i3_state.private_tmp".
		 */
		public static String addTempSuffix(String fileName) {
			return fileName + "_tmp";
		}

		public float[] contour;
		public boolean isProcessed;
		public boolean isScanned;
		public boolean isCropped;
		public boolean isRotated;
		public String recognizedText;
		public Uri sourceUri;
		public Uri resultUri;
		public boolean isSelected;

		/**
		 * Each getter appends its suffix to the stem; the assert only runs when assertions are
		 * enabled.
		 */
		public final String getPhotoPath() {
			assert !isPlaceholder;
			return basePath + "_photo.jpg";
		}

		public final String getThumbPath() {
			assert !isPlaceholder;
			return basePath + "_thumb.jpg";
		}

		public final String getThumbBigPath() {
			assert !isPlaceholder;
			return basePath + "_thumb_big.jpg";
		}

		public final String getIdlePath() {
			assert !isPlaceholder;
			return basePath + "_idle.jpg";
		}

		public final String getDocPath() {
			assert !isPlaceholder;
			return basePath + "_doc.jpg";
		}

		public final String getStatePath() {
			assert !isPlaceholder;
			return basePath + "_state.private";
		}

		/**
		 * The extracted document when one was captured, else the raw photo once scanned, else
		 * null.
		 */
		@Keep
		public String getScanningResult() {
			assert !isPlaceholder;
			return mDocIsCaptured ? getDocPath() : (isScanned ? getPhotoPath() : null);
		}

		@Keep
		public void removeAllFiles() {
			if (isPlaceholder)
				return;
			// Temporary files
			FileUtils.deleteFile(addTempSuffix(getStatePath()));
			FileUtils.deleteFile(addTempSuffix(getIdlePath()));
			FileUtils.deleteFile(addTempSuffix(getDocPath()));
			FileUtils.deleteFile(getStatePath());
			FileUtils.deleteFile(getThumbPath());
			FileUtils.deleteFile(getThumbBigPath());
			FileUtils.deleteFile(getPhotoPath());
			FileUtils.deleteFile(getIdlePath());
			FileUtils.deleteFile(getDocPath());
		}

		/**
		 * The doc file is never deleted here; idle and photo go only when a doc exists, so without
		 * one the photo stays as the result.
		 */
		@Keep
		public void removeFilesExceptResultImage() {
			if (isPlaceholder)
				return;
			FileUtils.deleteFile(getStatePath());
			FileUtils.deleteFile(getThumbPath());
			FileUtils.deleteFile(getThumbBigPath());
			if (mDocIsCaptured) {
				FileUtils.deleteFile(getIdlePath());
				FileUtils.deleteFile(getPhotoPath());
			}
		}

		public final void reset() {

			// Files go first, while the flags that describe them are still set. recognizedText,
			// filterIndex, photoRotation and orientation are kept.
			removeAllFiles();

			mDocIsCaptured = false;
			contour = null;
			isProcessed = false;
			isScanned = false;
			isCropped = false;
			isRotated = false;
			sourceUri = null;
			resultUri = null;
			mGeneralizedQuality = 0;
			mPerspectiveDistortionQuality = 0;
			mWhitePaperQuality = 0;
			mTextContrastQuality = 0;
			mBorderQuality = 0;
			mTips = 0;
		}

		/**
		 * The contour is cloned so the two items never share one array; ID, basePath, placeholder
		 * status, both Uris and isSelected stay this item's own.
		 */
		public final void copyFrom(Item item) {
			mDocIsCaptured = item.mDocIsCaptured;
			filterIndex = item.filterIndex;
			photoRotation = item.photoRotation;
			orientation = item.orientation;
			contour = item.contour != null ? item.contour.clone() : null;
			isProcessed = item.isProcessed;
			isScanned = item.isScanned;
			isCropped = item.isCropped;
			isRotated = item.isRotated;
			recognizedText = item.recognizedText;
			mGeneralizedQuality = item.mGeneralizedQuality;
			mPerspectiveDistortionQuality = item.mPerspectiveDistortionQuality;
			mWhitePaperQuality = item.mWhitePaperQuality;
			mTextContrastQuality = item.mTextContrastQuality;
			mBorderQuality = item.mBorderQuality;
			mTips = item.mTips;
		}

		@Keep
		float mGeneralizedQuality;

		@Keep
		float mPerspectiveDistortionQuality;

		@Keep
		float mWhitePaperQuality;

		@Keep
		float mTextContrastQuality;

		@Keep
		float mBorderQuality;

		@Keep
		long mTips;
	}
}
