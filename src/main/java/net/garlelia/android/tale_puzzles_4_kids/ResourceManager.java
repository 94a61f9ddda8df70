/*
 * Maps the integer ids used by the shared TextResources base class to this game's drawable and
 * string resources. A lazily created singleton holds the context, and getDrawableId and getLabel
 * each translate an id through a switch, falling back to a default value when no case matches.
 */
package net.garlelia.android.tale_puzzles_4_kids;

import android.content.Context;

import net.fenvato.android.TextResources;

public final class ResourceManager extends TextResources {

    /**
     * Only the first call builds the instance and stores the context in the static field; later
     * calls return the same instance and ignore the context passed in.
     */
    public static synchronized TextResources getInstance(final Context context) {
        if (instance == null) {
            instance = new ResourceManager();
            ResourceManager.context = context;
        }
        return instance;
    }

    @Override
    public final int getDrawableId(final int id) {
        // Any id other than 0 or 1, for example 2, leaves this -1 in place, so the caller gets -1
        // rather than a drawable resource id.
        int result = -1;
        switch (id) {
            case 0:
                result = R.drawable.bg_logo_trans;
                break;
            case 1:
                result = R.drawable.bg;
                break;
        }
        return result;
    }

    @Override
    public final String getLabel(final int id) {
    	// An id with no case, such as 28 or 1002, returns this initial value unchanged.
    	String result = "";
    	// Case order does not matter to a switch, so 13 sitting between 2 and 3 still matches only
    	// id 13.
    	switch (id) {


	        case 0:
	        	// Each case resolves its string through the inherited getText, which receives the
	        	// R.string resource id.
	        	result = this.getText(R.string.select);
	            break;
	        case 1:
	        	result = this.getText(R.string.select_level);
	            break;
	        case 2:
	        	result = this.getText(R.string.select_level_highscore);
	            break;
	        case 13:
	        	result = this.getText(R.string.select_gamemode_highscore);
	            break;
	        case 3:
	        	result = this.getText(R.string.game_mode);
	            break;
	        case 4:
	            result = this.getText(R.string.options);
	            break;
	        case 5:
	            result = this.getText(R.string.submit_best_score);
	            break;
	        case 6:
	        	result = this.getText(R.string.press_to_exit);
	            break;
	        case 7:
	            result = this.getText(R.string.loading);
	            break;
	        case 8:
	        	result = this.getText(R.string.yes);
	            break;
	        case 9:
	        	result = this.getText(R.string.no);
	            break;
	        case 10:
	        	result = this.getText(R.string.sound_on);
	            break;
	        case 11:
	        	result = this.getText(R.string.sound_off);
	            break;
	        case 12:
	        	result = this.getText(R.string.music_off);
	            break;
	        case 14:
	            result = this.getText(R.string.rank);
	            break;
	        case 15:
	            result = this.getText(R.string.level);
	            break;
	        case 16:
	        	result = this.getText(R.string.user);
	        	break;
	        case 17:
	            result = this.getText(R.string.score);
	            break;
	        case 18:
	        	result = this.getText(R.string.not_scores);
	            break;
	        case 19:
	            result = this.getText(R.string.total_record);
	            break;
	        case 20:
	        	result = this.getText(R.string.page);
	            break;
	        case 21:
	        	result = this.getText(R.string.stars);
	            break;
	        case 22:
	        	result = this.getText(R.string.best_score_not_found);
	            break;
	        case 23:
	        	result = this.getText(R.string.nick_error);
	            break;
	        case 24:
	        	result = this.getText(R.string.exit_game);
	            break;
	        case 25:
	        	result = this.getText(R.string.credits);
	            break;
	        case 26:
	        	result = this.getText(R.string.close);
	            break;

		        // The ids are not contiguous: 27 ends the first run, the 1000 range is a separate
		        // block of labels, and 1002 has no case.
		        case 27:
		      	  result = this.getText(R.string.difficulty);
		        	break;
		        	
		        case 1000:
		      	  result = this.getText(R.string.animals);
		        	break;
		        case 1001:
		      	  result = this.getText(R.string.numbers);
		        	break;
		        case 1003:
		      	  result = this.getText(R.string.alphabet);
		        	break;
		        case 1004:
		      	  result = this.getText(R.string.colors);
		        	break;
		        case 1005:
		      	  result = this.getText(R.string.shapes);
		    	    	break;
		        case 1006:
		      	  result = this.getText(R.string.random);
		        	break;


		    }
    	// This is the only exit, so every id reaches this return with either a fetched label or
    	// the default.
    	return result;
    }

}
