/*
 * Holds the player settings that the classic video player reads, carried between activities as a
 * parcelable.
 */
package com.belvabex.sdk.controller;

import android.os.Parcel;
import android.os.Parcelable;

public class AdController {

	/**
	 * How the classic video player plays a video; passed to EbzFullscreenActivity as the
	 * "player_properties" parcelable of its video data bundle.
	 */
	public static class PlayerProperties implements Parcelable {
		public boolean showControl;
		public boolean doLoop;

		public PlayerProperties(boolean showControl, boolean doLoop) {
			this.showControl = showControl;
			this.doLoop = doLoop;
		}

		/**
		 * Reads the two flags in the order writeToParcel wrote them, each as an int where 1 means
		 * true; changing one order without the other swaps the flags.
		 */
		private PlayerProperties(Parcel in) {
			showControl = in.readInt() == 1;
			doLoop = in.readInt() == 1;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Booleans travel as ints, 1 or 0.
			out.writeInt(showControl ? 1 : 0);
			out.writeInt(doLoop ? 1 : 0);
		}

		public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
			@Override
			public PlayerProperties createFromParcel(Parcel in) {
				return new PlayerProperties(in);
			}

			@Override
			public PlayerProperties[] newArray(int size) {
				return new PlayerProperties[size];
			}
		};
	}
}
