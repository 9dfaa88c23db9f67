/*
 * Static facade over a single manager instance that fetches the survey list from the server,
 * stores it through Data and downloads each survey's XML definition. init must run before nearly
 * every other call, because they dereference the instance, and setConfig must supply the config
 * before any sync or URL expansion. synchronizeSurveys empties the database, then walks the list
 * one survey at a time, parsing each with SurveyParser, and reports the outcome as an
 * SMFetchSurveys event. updateList stores only the list items, filtered by their block records,
 * and reports through optional callbacks. Blocking and completion are saved as BlockedSurvey
 * records, and answer upload is handed to SendAllSurveys threads.
 */
package pt.beware.surveys.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.messages.SMFetchSurveys;
import pt.beware.surveys.misc.BewareConnect;
import pt.beware.surveys.online.SurveyParser;
import pt.beware.surveys.online2.SendAllSurveys;
import pt.beware.surveys.online2.SurveyListResponse;

public class SurveysManager {
    private static final String TAG = "beware." + SurveysManager.class.getSimpleName();

    private Context context;
    private static SurveysManager instance=null;
    private SurveyConfig config;

    // Resolves every external entity to empty content so remote XML cannot pull in local or remote resources
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Only the first call creates the instance and initialises Data with its context; later calls,
     * even with another context, change nothing.
     */
    public static void init(Context context) {
        if(instance == null) {
            instance = new SurveysManager(context);
            Data.init(context);
        }
    }

    /**
     * Throws NullPointerException if called before init, since instance is dereferenced without a
     * check.
     */
    public static Context getContext() {
        return instance.context;
    }

    /**
     * Unlike the other accessors, this one tolerates a missing instance and returns null.
     */
    public static SurveyConfig getConfig() {
        return instance==null ? null : instance.config;
    }

    public SurveysManager(Context c) {
        context = c;
    }

    public static void setConfig(SurveyConfig config) {
        instance.config = config;
    }


    public static void synchronizeSurveys() {
        instance.startSync();
    }

    /**
     * Each call starts its own SendAllSurveys thread, and calls neither wait for nor coordinate
     * with one another.
     */
    public static void sendSurveys() {
        new SendAllSurveys(true).start();
    }

    public static void sendSurveysWithoutNotification() {
        new SendAllSurveys(false).start();
    }

    /**
     * Unlike getSurveyItems, this applies no empty-list fallback before the size is logged.
     */
    public static ArrayList<Survey> getSurveys() {
        ArrayList<Survey> list = (ArrayList<Survey>)Data.getInstance().getAllSurveys();
        Utils.print("Got "+list.size()+" surveys");
        return list;
    }

    private void startSync() {
        Sync s = new Sync();
        s.execute();
    }

    /**
     * Background task for synchronizeSurveys: it builds the list request, and on a valid reply it
     * empties the database and hands the items to fetchSurvey, which posts the final
     * SMFetchSurveys event.
     */
    private class Sync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The request is a relative query string; the log line below prepends getBaseURL only
            // for display. String.replace swaps every occurrence of each $NAME$ placeholder, so
            // with asset A1 the text IDAsset=$IDASSET$ becomes IDAsset=A1, and a null config value
            // makes replace throw.
            String url = "?Request=[surveylist=true;IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;IDAsset=$IDASSET$;Date=$DATE$;APPVersion=$APPVERSION$;RFormat=XML;]";
            url = url.replace("$IDASSET$", instance.config.getIDAsset());
            url = url.replace("$DATE$",  instance.config.getDate());
            url = url.replace("$APPVERSION$", instance.config.getAppVersion());
            url = url.replace("$IDVALIDATION$",  instance.config.getIDValidation());
            url = url.replace("$IDCOSTUMER$",  instance.config.getIDCustomer());


            Utils.print("URL: "+getConfig().getBaseURL()+url);
            try {
                // The call only starts the request, and the handler runs later. The catch below
                // therefore covers only exceptions thrown while starting it, and doInBackground
                // returns null straight away.
                BewareConnect.get(url, null, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        Utils.print("Got: "+content);

                        Gson g = new Gson();
                        // A body that is not valid JSON makes fromJson throw inside this callback,
                        // where the surrounding try does not reach.
                        SurveyListResponse response = g.fromJson(content, SurveyListResponse.class);

                        // An empty reply or one without a surveys field fails the sync and keeps
                        // the database; only a list replaces its contents.
                        if (response == null || response.getSurveys() == null) {
                            // Routes to this handler's own onFailure, so an unusable reply posts
                            // the same failure event as a transport error.
                            onFailure(statusCode, headers, content, null);
                            return;
                        }
                        Data.getInstance().cleanDatabase();
                        final Iterator<SurveyItem> iterator = response.getSurveys().iterator();

                        // fetchSurvey advances the iterator from each success callback, so surveys
                        // download one after another; an empty list posts success at once.
                        fetchSurvey(iterator);

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        // throwable is null when this is called from the empty-reply branch above.
                        EventBus.getDefault().post(new SMFetchSurveys(false));
                    }

                });
            }
            catch (Exception e) {
                e.printStackTrace();
                EventBus.getDefault().post(new SMFetchSurveys(false));
            }
            return null;
        }
    }

    /**
     * Returns an empty list rather than null when Data yields none, so callers can iterate
     * directly.
     */
    public static ArrayList<SurveyItem> getSurveyItems() {
        ArrayList<SurveyItem> list = (ArrayList<SurveyItem>)Data.getInstance().getAllSurveyItems();
        if(list == null)
            list = new ArrayList<SurveyItem>();
        return list;
    }

    /**
     * Stamped with the current time; differs from completeSurvey only by taking forever from the
     * caller and by passing false as the last constructor argument.
     */
    public static void blockSurvey(SurveyItem survey, boolean forever) {
        BlockedSurvey s = new BlockedSurvey(survey.getId(), Calendar.getInstance(), forever, false);
        s.save();
    }

    public static boolean isSurveyBlocked(SurveyItem i) {
        return Data.getInstance().isSurveyBlocked(i.getId());
    }

    /**
     * Same record as blockSurvey, with forever and the last argument both true.
     */
    public static void completeSurvey(SurveyItem survey) {
        BlockedSurvey s = new BlockedSurvey(survey.getId(), Calendar.getInstance(), true, true);
        s.save();
    }

    /**
     * At most one callback runs per update: onComplete after the list items are stored, and
     * onError when the fetch fails, returns no list or cannot start.
     */
    public static void updateList(@Nullable Runnable onComplete, @Nullable Runnable onError) {
        instance.startListUpdate(onComplete, onError);
    }

    private void startListUpdate(@Nullable final Runnable complete, @Nullable final Runnable error) {
        // AsyncTask has to be created and executed on the main thread, so a call from another
        // thread is posted there instead.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SyncSurveysList s = new SyncSurveysList(complete, error);
                s.execute();
            }
        });
    }

    /**
     * Refreshes only the stored SurveyItem list, without downloading survey definitions, and
     * filters each item by its block records.
     */
    private class SyncSurveysList extends AsyncTask<String, Void, String> {

        @Nullable
        private Runnable complete;
        @Nullable
        private Runnable error;

        public SyncSurveysList(@Nullable Runnable c, @Nullable Runnable e) {
            complete = c;
            error = e;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stored items are deleted and block state is recalculated before the request is sent,
            // so a failed fetch leaves the item list empty.
            Data.getInstance().deleteAllSurveyItems();
            Data.getInstance().recalculateBlockedSurveys();
            String url = "?Request=[surveylist=true;IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;IDAsset=$IDASSET$;Date=$DATE$;APPVersion=$APPVERSION$;RFormat=XML;]";
            url = url.replace("$IDASSET$", instance.config.getIDAsset());
            url = url.replace("$DATE$",  instance.config.getDate());
            url = url.replace("$APPVERSION$", instance.config.getAppVersion());
            url = url.replace("$IDVALIDATION$",  instance.config.getIDValidation());
            url = url.replace("$IDCOSTUMER$",  instance.config.getIDCustomer());

            Utils.print("URL: "+getConfig().getBaseURL()+url);
            try {
                BewareConnect.get(url, null, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String content) {
                        Utils.print("Got: "+content);

                        Gson g = new Gson();
                        SurveyListResponse response = g.fromJson(content, SurveyListResponse.class);
                        // An empty reply or one without a surveys field is a failed fetch
                        if (response == null || response.getSurveys() == null) {
                            onFailure(i, headers, content, null);
                            return;
                        }

                        // Decision per item: an item that is not blocked is saved. A blocked item
                        // that is completed, or blocked forever, is dropped. A blocked item that
                        // is neither is still saved.
                        for(SurveyItem item : response.getSurveys()) {
                            if(Data.getInstance().isSurveyBlocked(item.getId())) {
                                if( Data.getInstance().isSurveyCompleted(item.getId()) )
                                    Utils.print("REJECTIG survey "+item.getName()+" because user already answered.");
                                else {
                                    if( Data.getInstance().isBlockedForever(item.getId()))
                                        Utils.print("REJECTIG survey "+item.getName()+" because user didn't wanted to answer ever.");
                                    else {
                                        Utils.print("REJECTIG survey "+item.getName()+" because user didn't wanted to answer in the last 24h.");
                                        item.save();
                                    }
                                }
                            }
                            else {
                                Utils.print("ACCEPTING survey "+item.getName()+"!");
                                item.save();
                            }
                        }

                        // Runs on whatever thread delivers the HTTP callback, after every accepted
                        // item has been saved.
                        if(complete !=null)
                            complete.run();
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        Utils.print("Fetch list Failed");
                        if(error != null)
                            error.run();
                    }

                });
            }
            catch (Exception e) {
                // Reached only by errors thrown while building or starting the request, such as a
                // null config value; errors inside the callbacks never arrive here.
                e.printStackTrace();
                Utils.print("Fetch list exception");
                if(error != null)
                    error.run();
            }
            return null;
        }
    }

    public static void deleteAllSurveys() {
        Data.getInstance().deleteAllSurveys();
    }

    /**
     * Checks Data for null, which the other static methods here do not.
     */
    public static void unblockAll() {
        Data data = Data.getInstance();
        if(data!=null)
            data.unblockAll();
    }

    /**
     * One step of synchronizeSurveys. It takes the next item, downloads and parses its XML, and
     * recurses only from the success callback, so at most one request is in flight at a time. The
     * first failure posts SMFetchSurveys(false) and ends the walk, so the items after it are never
     * fetched.
     */
    private void fetchSurvey(final Iterator<SurveyItem> iterator) {
        if (!iterator.hasNext())
            EventBus.getDefault().post(new SMFetchSurveys(true));
        else {
            final SurveyItem item = iterator.next();

            Utils.print("\n********\n** SUrvey: "+item.getName()+" ********\n***********\n");
            String customURL = item.getAccess_url();
            // Every [@xxx] placeholder is filled from the config, so an access URL ending in
            // id=[@ida] with asset A7 becomes id=A7; a null config value makes replace throw.
            customURL = customURL.replace("[@ida]", getConfig().getIDAsset());
            customURL = customURL.replace("[@dat]", getConfig().getDate());
            customURL = customURL.replace("[@lan]", getConfig().getLanguage());
            customURL = customURL.replace("[@apv]", getConfig().getAppVersion());

            // A final copy is needed because the anonymous handler reads it in its failure log.
            final String finalCustomURL = customURL;
            BewareConnect.get(customURL, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                    try {
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        spf.setNamespaceAware(true); // SurveyParser matches on localName
                        SAXParser sp = spf.newSAXParser();

                        XMLReader xr = sp.getXMLReader();
                        xr.setEntityResolver(NO_EXTERNAL_ENTITIES);
                        xr.setContentHandler(new SurveyParser(item));

                        xr.parse(new InputSource(new ByteArrayInputStream(responseBody)));

                        fetchSurvey(iterator);
                    } catch (Exception e) {
                        // Also reached when building the next item's URL throws inside the
                        // recursive call above, so that too ends the walk with a failure event.
                        Log.e(TAG, e.getMessage(), e);
                        EventBus.getDefault().post(new SMFetchSurveys(false));
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // bytes can be null when no body arrived, so it is converted only when
                    // present.
                    Log.e(TAG, "Failed " + i + " " + (bytes == null ? "null" : new String(bytes)) + " - " + finalCustomURL);
                    EventBus.getDefault().post(new SMFetchSurveys(false));
                }
            });
        }
    }

    /**
     * Downloads and parses a single item the same way as fetchSurvey, but skips the event. It
     * hands the optional runnable the Survey read back from Data by id, or null on any failure.
     */
    public static void getSurvey(final SurveyItem item, @Nullable final RunnableWithSurvey runnable) {
        Utils.print("\n********\n** SUrvey: "+item.getName()+" ********\n***********\n");
        String customURL = item.getAccess_url();
        customURL = customURL.replace("[@ida]", getConfig().getIDAsset());
        customURL = customURL.replace("[@dat]", getConfig().getDate());
        customURL = customURL.replace("[@lan]", getConfig().getLanguage());
        customURL = customURL.replace("[@apv]", getConfig().getAppVersion());

        final String finalCustomURL = customURL;
        BewareConnect.get(customURL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true); // SurveyParser matches on localName
                    SAXParser sp = spf.newSAXParser();

                    XMLReader xr = sp.getXMLReader();
                    xr.setEntityResolver(NO_EXTERNAL_ENTITIES);
                    SurveyParser parser = new SurveyParser(item);
                    xr.setContentHandler(parser);

                    xr.parse(new InputSource(new ByteArrayInputStream(responseBody)));

                    // Read back by id after parsing, so the result is whatever Data holds for that
                    // id and can be null even when parsing succeeded.
                    Survey s = Data.getInstance().getSurveyByID(item.getId());
                    Utils.print("Survey fetched is null? "+(s==null));
                    if(runnable != null)
                        runnable.run(s);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(runnable != null)
                        runnable.run(null);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.e(TAG, "Failed "+i+" "+(bytes == null ? "null" : new String(bytes))+" - "+finalCustomURL);
                if(runnable != null)
                    runnable.run(null);
            }
        });
    }

    /**
     * Callback for getSurvey; it receives null when the download or the parse fails.
     */
    public interface RunnableWithSurvey {
        void run(Survey s);
    }
}
