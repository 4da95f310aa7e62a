/*
 * Pending ad factories hold an ordered queue of candidates, either bare ad types or type and
 * fixed-placement pairs, and hand out the next usable native ad by consuming that queue from the
 * front. getNext removes entries one at a time, asks AdAccessFactory for an instance, and returns
 * the first one that is non-null and reports isValid. Entries that throw or fail are logged and
 * dropped, so the queue only shrinks. The entry removed last becomes the current item that
 * getCurrentType and getCurrentItem report. The list given to a constructor is kept and mutated in
 * place, not copied.
 */
package com.dormetix.ad.core;

import android.content.Context;
import android.util.Log;

import com.dormetix.ad.core.access.NativeAdAccess;

import java.util.List;

/**
 * 待加载的广告工厂
 */
public interface PendingAdFactory<T> {

	/**
	 * <p>获取下个待加载的广告实例</p>
	 */
	NativeAdAccess getNext(Context context);

	/**
	 * Empties the remaining queue, after which getNext returns null at once.
	 */
	void clear();

	/**
	 * 获取当前下标指向的广告类型
	 *
	 */
	String getAdTypeAt(int index);

	/**
	 * Type of the entry most recently removed from the queue, or null before any removal.
	 */
	String getCurrentType();

	/**
	 * 获取当前游标指向的item
	 */
	T getCurrentItem();

	/**
	 * Candidates are plain type strings, and each one is requested with the shared placement and a
	 * null fixed placement.
	 */
	class UniqueTypePendingAdFactory implements PendingAdFactory<String> {
		
		private String mHolaPlacement;
		private List<String> mPendingList;
		private String mCurrentItem = null;

		public UniqueTypePendingAdFactory(String holaPlacement, List<String> pendingTypes) {
			mHolaPlacement = holaPlacement;
			mPendingList = pendingTypes;
		}

		@Override
		public NativeAdAccess getNext(Context context) {
			NativeAdAccess ret = null;

			while (mPendingList != null && !mPendingList.isEmpty()) {
				// The entry is removed before it is tried, so a failing type is never retried; a
				// returned ad's type stays in mCurrentItem.
				mCurrentItem = mPendingList.remove(0);

				try {
					ret = AdAccessFactory.getInstance(context, mCurrentItem, mHolaPlacement, null);		

					// Example: with queue [a, b, c], a throws, b gives an invalid instance and c
					// is valid, so c is returned and the queue is left empty.
					if (ret != null && ret.isValid()) {
						return ret;
					}
				} catch (Throwable e) {
					Log.e("Hola.ad.HolaNativeAd", "key:" + mCurrentItem + " error", e);
				}

				
				// Reached for null, invalid or throwing entries, after which the loop tries the
				// next one.
				Log.i("Hola.ad.HolaNativeAd", "key:" + mCurrentItem
						+ " not work:" + ret);
			}

			// The queue is exhausted or null; the current item keeps the last entry tried.
			return null;
		}

		@Override
		public String getAdTypeAt(int index) {
			// Index counts from the front of what remains, so after one getNext on [a, b, c] index
			// 0 is b; an index past the end gives null.
			if (mPendingList != null && mPendingList.size() > index) {
				return mPendingList.get(index);
			} else {
				return null;
			}
		}

		@Override
		public void clear() {
			mPendingList.clear();
		}

		@Override
		public String getCurrentType() {
			return mCurrentItem;
		}

		@Override
		public String getCurrentItem() {
			return mCurrentItem;
		}

		@Override
		public String toString() {
			return "UniqueTypePendingAdFactory [mPendingList=" + mPendingList
					+ "]";
		}
	}
	
	/**
	 * Pairs an ad type with the placement passed as the last argument to
	 * AdAccessFactory.getInstance.
	 */
	class FixedPlacementItem {
		public String mType;
		public String mFixedPlacement;
		
		public FixedPlacementItem(String type, String placement) {
			mType = type;
			mFixedPlacement = placement;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("FixedPlacementItem [mType=");
			builder.append(mType);
			builder.append(", mFixedPlacement=");
			builder.append(mFixedPlacement);
			builder.append("]");
			return builder.toString();
		}
		
		
	}
	
	/**
	 * Works like the unique-type queue, but each entry carries its own fixed placement; peekItem
	 * and popItem step through the queue without loading.
	 */
	class FixedPendingAdFactory implements PendingAdFactory<FixedPlacementItem> {
		
		private String mHolaPlacement;
		private List<FixedPlacementItem> mPendingList;
		private FixedPlacementItem mCurrentItem;

		public FixedPendingAdFactory(String holaPlacement, List<FixedPlacementItem> pendingList) {
			mHolaPlacement = holaPlacement;
			mPendingList = pendingList;
		}

		@Override
		public NativeAdAccess getNext(Context context) {
			NativeAdAccess ret = null;

			while (mPendingList != null && !mPendingList.isEmpty()) {
				mCurrentItem = mPendingList.remove(0);

				try {
					ret = AdAccessFactory.getInstance(context, mCurrentItem.mType, mHolaPlacement, mCurrentItem.mFixedPlacement);		

					if (ret != null && ret.isValid()) {
						return ret;
					}
				} catch (Throwable e) {
					Log.e("Hola.ad.HolaNativeAd", "key:" + mCurrentItem.mType + " error", e);
				}

				
				Log.i("Hola.ad.HolaNativeAd", "key:" + mCurrentItem.mType
						+ " not work:" + ret);
			}

			return null;
		}

		@Override
		public void clear() {
			mPendingList.clear();
		}
		
		@Override
		public String getAdTypeAt(int index) {
			if (mPendingList != null && mPendingList.size() > index) {
				return mPendingList.get(index).mType;
			} else {
				return null;
			}
		}

		@Override
		public String getCurrentType() {
			if (mCurrentItem != null) {
				return mCurrentItem.mType;
			} else {
				return null;
			}
		}

		@Override
		public FixedPlacementItem getCurrentItem() {
			return mCurrentItem;
		}

		@Override
		public String toString() {
			return "FixedPendingAdFactory [mPendingList=" + mPendingList + "]";
		}

		/**
		 * Returns the next entry without removing it, or null when none remain.
		 */
		public FixedPlacementItem peekItem() {
			if (mPendingList != null && !mPendingList.isEmpty()) {
				return mPendingList.get(0);
			} else {
				return null;
			}
		}
		
		/**
		 * Removes the head and makes it current without building an ad; on an empty queue the
		 * current item becomes null, whereas getNext leaves it unchanged.
		 */
		public FixedPlacementItem popItem() {
			if (mPendingList != null && !mPendingList.isEmpty()) {
				mCurrentItem = mPendingList.remove(0);
			} else {
				mCurrentItem = null;
			}
			return mCurrentItem;
		} 
		
		public boolean hasNext() {
			return !mPendingList.isEmpty();
		}
		
	}
	
}
