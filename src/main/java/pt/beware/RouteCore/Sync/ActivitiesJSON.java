/*
 * Holds the parsed activities response: a translations block plus the list of route activities.
 */
package pt.beware.RouteCore.Sync;

import java.util.List;

import pt.beware.RouteCore.RouteActivity;
import pt.beware.common.TranslationsJSON;

/**
 * Container for the Activities json
 */
public class ActivitiesJSON {
    public TranslationsJSON translations;
    public List<RouteActivity> activities;
}
