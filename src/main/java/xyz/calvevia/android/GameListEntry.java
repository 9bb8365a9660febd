/*
 * Holds one game-list record received in flat form, turning integer codes into enums by ordinal.
 * From that record it derives what the UI needs: a type icon, case-insensitive title search,
 * formatted timestamps, and file paths for covers and save states. Launcher icons try the cover
 * file first, then a cover drawn from the title over the placeholder image, then the type
 * drawable. Only coverPath has a setter; the other fields are set once in the constructor, though
 * all of them are public.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;

import xyz.calvevia.cturnip.R;

public class GameListEntry
{
	public enum GameType { Disc, Executable, Playlist }
	public enum Region
	{
		/**
		 * Declaration order is part of the data format. The constructor picks a Region by its
		 * ordinal, so reordering or inserting constants changes which region an index means.
		 */
		NTSC_B("NTSC-B"), NTSC_C("NTSC-C"), NTSC_HK("NTSC-HK"), NTSC_J("NTSC-J"), NTSC_K("NTSC-K"), NTSC_T("NTSC-T"), NTSC_U("NTSC-U"), Other("Other"),
		PAL_A("PAL-A"), PAL_AU("PAL-AU"), PAL_AF("PAL-AF"), PAL_BE("PAL-BE"), PAL_E("PAL-E"), PAL_F("PAL-F"), PAL_FI("PAL-FI"), PAL_G("PAL-G"),
		PAL_GR("PAL-GR"), PAL_I("PAL-I"), PAL_IN("PAL-IN"), PAL_M("PAL-M"), PAL_NL("PAL-NL"), PAL_NO("PAL-NO"), PAL_P("PAL-P"), PAL_R("PAL-R"),
		PAL_S("PAL-S"), PAL_SC("PAL-SC"), PAL_SW("PAL-SW"), PAL_SWI("PAL-SWI"), PAL_UK("PAL-UK");

		/**
		 * toString returns this label, so for example NTSC_U prints as "NTSC-U".
		 */
		public String label;
		Region(String label) { this.label = label; }

		public String toString() { return this.label; }
	}

	/**
	 * Also indexed by ordinal in the constructor, from Unknown at 0 to Perfect at 6.
	 */
	public enum CompatibilityRating
	{
		Unknown,
		Nothing,
		Intro,
		Menu,
		InGame,
		Playable,
		Perfect
	}

	public Region region;
	public GameType type;
	public String path;
	public String serial;
	public String title;
	public long size;
	public long playedTime;
	public long lastPlayed;
	public long modifiedTime;
	public int crc;
	public CompatibilityRating compatibilityRating;
	public String coverPath;

	/**
	 * An index outside an enum's range throws ArrayIndexOutOfBoundsException; for example, type 3
	 * fails because GameType has only three constants.
	 */
	public GameListEntry(int region, int type, String path, String serial, String title, long size,
						 long playedTime, long lastPlayed, long modifiedTime, int crc, int compatibilityRating, String coverPath)
	{
		this.region = Region.values()[region];
		this.type = GameType.values()[type];
		this.path = path;
		this.serial = serial;
		this.title = title;
		this.size = size;
		this.playedTime = playedTime;
		this.lastPlayed = lastPlayed;
		this.modifiedTime = modifiedTime;
		this.crc = crc;
		this.compatibilityRating = CompatibilityRating.values()[compatibilityRating];
		this.coverPath = coverPath;
	}

	public Region getRegion() { return region; }
	public GameType getType() { return type; }
	/**
	 * placeholder only affects discs, which get the cover placeholder image instead of the disc
	 * case icon.
	 */
	public int getTypeDrawableId(boolean placeholder)
	{
		switch (type)
		{
			case Disc:
				return placeholder ? R.mipmap.cover_placeholder : R.drawable.ic_media_cdrom_case;
			case Executable:
				return R.drawable.ic_emblem_system;
			case Playlist:
				return R.drawable.ic_baseline_playlist_play_24;
		}

		return placeholder ? R.mipmap.cover_placeholder : R.drawable.ic_media_cdrom_case;
	}

	public String getPath() { return path; }
	public String getSerial() { return serial; }
	public String getTitle() { return title; }
	public long getSize() { return size; }
	public long getPlayedTime() { return playedTime; }
	public long getLastPlayed() { return lastPlayed; }
	public long getModifiedTime() { return modifiedTime; }
	public int getCRC() { return crc; }
	public CompatibilityRating getCompatibilityRating() { return compatibilityRating; }

	public String getCoverPath() { return coverPath; }
	public void setCoverPath(String path) { coverPath = path; }

	/**
	 * Scans from the last position where other still fits down to 0, checking the first character
	 * in both cases before calling the full regionMatches. For example, "Final Fantasy" and "fan"
	 * start at index 10 and match at index 6. An empty other matches anything, and an other longer
	 * than string gives a negative start and returns false.
	 */
	public static boolean containsIgnoreCase(String string, String other)
	{
		int length = other.length();
		if (length == 0)
		{
			return true;
		}

		char firstCharLower = Character.toLowerCase(other.charAt(0));
		char firstCharUpper = Character.toUpperCase(other.charAt(0));

		for (int i = string.length() - length; i >= 0; i--)
		{
			char target = string.charAt(i);
			if ((target == firstCharLower || target == firstCharUpper) && string.regionMatches(true, i, other, 0, length))
				return true;
		}

		return false;
	}

	public boolean titleMatchesForSearch(String searchTerm)
	{
		return containsIgnoreCase(title, searchTerm);
	}

	/**
	 * Returns null if the placeholder resource cannot be decoded; otherwise returns a copy of it
	 * with the title in white 75-pixel text.
	 */
	public static Bitmap generateCover(Context context, String title)
	{
		Bitmap backdrop = BitmapFactory.decodeResource(context.getResources(), R.mipmap.cover_placeholder);
		if (backdrop == null)
			return null;

		Bitmap coverImage = Bitmap.createBitmap(backdrop.getWidth(), backdrop.getHeight(), backdrop.getConfig());
		Canvas canvas = new Canvas(coverImage);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		canvas.drawBitmap(backdrop, 0.0f, 0.0f, paint);

		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextSize(75.0f);
		paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);

		// Lines wrap at the full bitmap width. With CENTER paint alignment each line is drawn
		// around x = 0, and the translate below moves that point to the horizontal middle.
		StaticLayout textLayout = new StaticLayout(title, paint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		canvas.save();
		// Center the text block vertically on the cover.
		canvas.translate(canvas.getWidth() / 2, (canvas.getHeight() / 2) - (textLayout.getHeight() / 2));
		textLayout.draw(canvas);
		canvas.restore();

		return coverImage;
	}

	public Icon getIconForLauncher(Context context)
	{
		Bitmap img;
		// An empty path is treated like no cover, and a file that fails to decode falls through to
		// the generated cover.
		if (coverPath != null && coverPath.length() > 0)
		{
			img = BitmapFactory.decodeFile(coverPath);
			if (img != null)
				return Icon.createWithBitmap(img);
		}

		img = generateCover(context, this.title);
		if (img != null)
			return Icon.createWithBitmap(img);
		else
			return Icon.createWithResource(context, getTypeDrawableId(false));
	}

	public String getLastPlayedString()
	{
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
		// lastPlayed is in seconds, so it is scaled to the milliseconds Date expects, then
		// formatted in the default locale and time zone.
		return format.format(new Date(lastPlayed * 1000));
	}

	public String getModifiedTimeString()
	{
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
		return format.format(new Date(modifiedTime * 1000));
	}

	public String getSaveCoverPath(String extension)
	{
		StringBuilder modifiedTitle = new StringBuilder();
		for (int i = 0; i < this.title.length(); i++)
		{
			char c = this.title.charAt(i);
			// '/' would add a directory level, and '*' is replaced as well; for example, "A/B*C"
			// becomes "A_B_C".
			if (c != '/' && c != '*')
				modifiedTitle.append(c);
			else
				modifiedTitle.append('_');
		}

		return FileHelper.format("%s/%s.%s", NativeLibrary.getCoversDirectory(), modifiedTitle.toString(), extension);
	}

	public String getSaveStatePath(Context context, int slot)
	{
		// Combines the serial, the CRC as eight uppercase hex digits and a two-digit slot. For
		// example, serial "ABC" with crc 0x1A2B and slot 3 gives "ABC (00001A2B).03.p2s".
		String fileName = FileHelper.format("%s (%08X).%02d.p2s", serial, crc, slot);
		// The file is placed in an sstates folder inside the app's external files directory.
		return Paths.get(context.getExternalFilesDir(null).getAbsolutePath(), "sstates", fileName).toString();
	}
}
