/*
 * Supplies user-facing strings. getText reads a string resource through a shared context, and
 * getLabel maps fixed ids 0–28 to built-in English labels. The static instance and context are
 * protected and nothing here assigns them, so context must be set elsewhere before getText returns
 * real text. getDrawableId and getLabel can be overridden by a subclass.
 */
package net.fenvato.android;

import android.content.Context;

public class TextResources {
	
	protected static TextResources instance = null;
	protected static Context context = null;
	
	protected TextResources() {}
	
	public static String getText(int id) {
		// Without a context, every id yields an empty string rather than an exception.
		return context != null ? context.getString(id) : "";
	}
	
	public int getDrawableId(int option) {
		return -1;
	}
	
	public String getLabel(int id) {
		// Ids outside 0–28 match no case and return the empty string.
		String option = "";
		switch(id) {
			case 0: option = "Select"; break;
			case 1: option = "Select level"; break;
			case 2: option = "Select the level to see their highscores"; break;
			case 3: option = "Game mode"; break;
			case 4: option = "Options"; break;
			case 5: option = "Submit your best score"; break;
			case 6: option = "Press again back button to exit"; break;
			case 7: option = "Loading..."; break;	
			case 8: option = "Yes"; break;
			case 9: option = "No"; break;
			case 10: option = "Sound on"; break;
			case 11: option = "Sound off"; break;
			case 12: option = "Music off"; break;
			case 13: option = "Select gamemode to see their highscores"; break;
			case 14: option = "Rank"; break;
			case 15: option = "Level"; break;
			case 16: option = "Player"; break;
			case 17: option = "Score"; break;
			case 18: option = "Not scores founds"; break;
			case 19: option = "Total records";	break;
			case 20: option = "page"; break;
			case 21: option = "Stars"; break;
			case 22: option = "Best score not found"; break;
			case 23: option = "Nick Error: Lenght between 1 and 10"; break;
			case 24: option = "Exit game Yes or Not?"; break;
			case 25: option = "Credits"; break;
			case 26: option = "Close"; break;
			case 27: option = "Difficulty"; break;
			case 28: option = "Submit score"; break;
		}
		return option;
	}
}
