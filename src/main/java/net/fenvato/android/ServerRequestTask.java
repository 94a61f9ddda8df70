/*
 * Runs one request to the score server off the UI thread and hands the result to the view. opcion
 * chooses the request: 0 fetches a page of scores, 1 the page count, and 2 submits a score. The
 * constructor stops the game, and onPostExecute dismisses the modal progress dialog and calls
 * ensureThread. Each request reports 0.5 once the response arrives and 1 once it is read. Errors
 * become a single msg object in an array, so onPostExecute always gets a JSONArray.
 */
package net.fenvato.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerRequestTask extends AsyncTask{
	
	private ProgressDialog progressDialog;
	/**
	 * Only 0, 1 and 2 are handled; any other value sends nothing and changes none of the view's
	 * data.
	 */
	private int opcion;
	private BaseGameView view;
	
	public ServerRequestTask(BaseGameView view, int opcion) {
		this.view = view;
		this.opcion = opcion;
		view.stopGame();
		
		progressDialog= new ProgressDialog(view.getContext());
		progressDialog.setMessage("Wait response...");
		progressDialog.setTitle("Progress");	       
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Because the dialog is not cancelable, it stays up until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
	}	
	
	/**
	 * The score server's address; the system property scores.server points it elsewhere.
	 */
	private static String server() {
		return System.getProperty("scores.server", "http://scores.example");
	}
	
	protected Object doInBackground(Object... params) {
    	Integer[] p = (Integer[]) params;
    	return fetchData(p);
    }
        
    protected void onPreExecute() {
    	progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
    }
    
    protected void onProgressUpdate(Object... values) {
		Float[] progreso = (Float[]) values;
		float parcial = progreso[0].floatValue();
		// Fractions map onto the dialog's 0–100 range, so 0.5 becomes 50.
		int porcentaje = Math.round(parcial*100);
		progressDialog.setProgress(porcentaje);
	}
        
    protected void onPostExecute(Object result) {
    	JSONArray  jArray = (JSONArray) result;
		progressDialog.dismiss();
		
        if (opcion == 0){
        	view.setScores(jArray);
        }else if (opcion == 1){
        	// The page count arrives as a string under total_pags; if it is null, the view gets
        	// -1.
        	String pagination = JsonHelper.getString(jArray,"total_pags");
        	int value = -1;
    		if (pagination != null) value = Integer.parseInt(pagination);
    		view.setTotalPages(value);
        } else if (opcion == 2) {
        	view.setMessage(jArray);
        }
        
        view.ensureThread();
    }
    
    private JSONArray fetchData(Integer... params)
    {
        // The array starts empty, so an unknown opcion returns an empty array.
        JSONArray jArray = new JSONArray();
        try {
            
                if (opcion == 0){
                	jArray=fetchLevelPage(params);
                } else if (opcion == 1) {
                	JSONObject jRoot  = fetchPagination(params);
                	jArray.put(jRoot);
                } else if (opcion == 2) {
                	// Push score for a levels
                	JSONObject jRoot  = submitScore(params);
                	jArray.put(jRoot);
                }
                
        } catch (IOException e) {
            // An IOException keeps whatever jArray already held and appends the message, while the
            // other handlers start a fresh array. Every handler reports 1 so the bar completes.
            jArray.put(JsonHelper.toMessage("msg", view.getErrorMessage(0)));
            publishProgress(new Float[]{1f});            
        } catch (JSONException e) {
        	jArray = new JSONArray();
        	jArray.put(JsonHelper.toMessage("msg", view.getErrorMessage(1)));
        	publishProgress(new Float[]{1f});
		} catch (IllegalArgumentException e) {
			jArray = new JSONArray();
			jArray.put(JsonHelper.toMessage("msg", view.getErrorMessage(2)));
        	publishProgress(new Float[]{1f});
		} catch (Exception e) {
			jArray = new JSONArray();
			// Any other exception carries its own text instead of one of the view's indexed error
			// messages.
			jArray.put(JsonHelper.toMessage("msg", "Exception::"+e.toString()));
        	publishProgress(new Float[]{1f});
		}
        return jArray;       
    }
    
    private JSONArray fetchLevelPage(Integer... params) throws JSONException, IllegalArgumentException, IOException {
    	String url = "";
		// Five parameters (page, game code, mode, difficulty, level) select the per-level listing;
		// otherwise the first four select the listing by score.
		if (params.length == 5){
			//pagina,gamecode,gamemode,difficulty,level
			url = server() + "/selectPagLevel.php" +
		      	 "?pagina="+params[0]+"&gamecode="+params[1]+"&gamemode="+params[2]+
		      	 "&difficulty="+params[3]+"&level="+params[4];
		} else {			
			//pagina,gamecode,gamemode,difficulty
			url = server() + "/selectPagByScoreDesc.php" + 
		      	"?pagina="+params[0]+"&gamecode="+params[1]+"&gamemode="+params[2]+
		      	"&difficulty="+params[3];
		}
		HttpClient httpclient = new DefaultHttpClient();
        // Parameters travel in the query string even though the request is a POST.
        HttpResponse response = httpclient.execute(new HttpPost(url));
        InputStream in = response.getEntity().getContent();
        
      //update progress dialog
        publishProgress(new Float[]{0.5f});
        // The body is read as ISO-8859-1 and rebuilt line by line, with a newline after each line,
        // before JSON parsing.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in,"iso-8859-1"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        in.close();
        String result = sb.toString();
        // The body must be a JSON array; anything else raises a JSONException and becomes error
        // message 1.
        JSONArray jArray = new JSONArray(result);
        publishProgress(new Float[]{1f});
        return jArray;
	}
       
    private JSONObject fetchPagination(Integer... params) throws JSONException, IOException {    	
		// Here the three values (game code, mode, difficulty) go in a form-encoded body, not the
		// URL.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("gamecode",""+params[0]));
		nameValuePairs.add(new BasicNameValuePair("gamemode",""+params[1]));
		nameValuePairs.add(new BasicNameValuePair("difficulty",""+params[2]));
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpost = new HttpPost(server() + "/detpaginacion.php");
		httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpclient.execute(httpost);
        InputStream in = response.getEntity().getContent();
      //update progress dialog
        publishProgress(new Float[]{0.5f});
        BufferedReader reader = new BufferedReader(new InputStreamReader(in,"iso-8859-1"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        in.close();
        String result = sb.toString();
        publishProgress(new Float[]{1f});
        // Parsing happens after progress reaches 1, so a malformed body still shows a full bar
        // before the error message.
        return new JSONObject(result);
	}


    private JSONObject submitScore(Integer... params) throws JSONException, IOException {
    	JSONObject jRoot = null;
    	// The parameters arrive in the order level, game code, mode, difficulty, points.
    	int levelId = params[0];
    	int gameCodeId = params[1];
    	int gameModeId = params[2];
    	int difficultyId = params[3];
    	int points = params[4];
    	String playerName = view.getPlayerName();
    	// Without a player name nothing is sent, and error message 3 is returned as the result.
    	if (playerName != null) {
    		HttpClient httpclient = new DefaultHttpClient();
    		// This is the check value sent with the score: level 3, 100 points, difficulty 1 and
    		// mode 0 give (6+100)*(8+4+2) = 1484.
    		int checkCode = (2*levelId+points)*(2*(levelId+1)+2*(difficultyId+1)+2*(gameModeId+1));
    		// Only the player name is URL-encoded; the numbers are appended as plain digits.
    		String url = server() + "/insertScore.php" + 
    					 "?level="+levelId+"&gamecode="+gameCodeId+
    					 "&gamemode="+gameModeId+"&difficulty="+difficultyId+
    					 "&user="+URLEncoder.encode(playerName, "UTF-8")+"&score="+points+
    					 "&check="+checkCode;
    		HttpPost httpost = new HttpPost(url);
    		HttpResponse response = httpclient.execute(httpost);
            InputStream in = response.getEntity().getContent();
          //update progress dialog
            publishProgress(new Float[]{0.5f});
            BufferedReader reader = new BufferedReader(new InputStreamReader(in,"iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
            String result = sb.toString();
            jRoot = new JSONObject(result);
            publishProgress(new Float[]{1f});
    	} else {
    		jRoot = JsonHelper.toMessage("msg", view.getErrorMessage(3));
    	}
		return jRoot;
	}
};
