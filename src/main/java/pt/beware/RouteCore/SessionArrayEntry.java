/*
 * Presents one SessionEntry's JSON value as a mutable List. The constructor parses the stored
 * string with Gson into valueObj, and reads go straight to that list. Each mutating method
 * schedules a debounced save that writes the whole list back into the entry. The save runs on the
 * Handler created with the object, two seconds after the last change.
 */
package pt.beware.RouteCore;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@SuppressWarnings("UnusedDeclaration")
public class SessionArrayEntry<T> implements List<T> {

    private static final String TAG = CodeUtils.getTag(SessionArrayEntry.class);

    private final SessionEntry sessionEntry;
    protected List<T> valueObj;
    /**
     * Created without a Looper argument, so it binds to the looper of the constructing thread; a
     * thread without one cannot construct this class.
     */
    private Handler handler = new Handler();
    private TypeToken typeToken = null;

    public SessionArrayEntry(SessionEntry sessionEntry) {
        this.sessionEntry = sessionEntry;

        deserialize();
    }

    public SessionArrayEntry(SessionEntry sessionEntry, TypeToken typeToken) {
        this.sessionEntry = sessionEntry;
        this.typeToken = typeToken;

        deserialize();
    }

    private void deserialize() {
        final String value = sessionEntry.getValue();

        if (typeToken != null) {
            valueObj = new Gson().fromJson(value, typeToken.getType());
        } else {
            // T is erased at runtime, so Gson cannot know the element class and returns its
            // default forms, such as maps for objects and doubles for numbers.
            valueObj = new Gson().fromJson(value, new TypeToken<ArrayList<T>>() {}.getType());
        }

        // Gson yields null for a null or empty stored value, so a missing value starts as an empty
        // list.
        if (valueObj == null) valueObj = new ArrayList<>();
    }

    public void needsSaving() {
        // Each call drops the pending save and posts a new one, so a burst of edits becomes one
        // write: edits at 0 s and 1.5 s give a single save at 3.5 s.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    save();
                                }
                            },

                2000);
    }

    private void save() {
        // Serializes the list as it stands when the timer fires, so every edit made before then is
        // included.
        sessionEntry.setValue(new Gson().toJson(valueObj));
        Log.v(TAG, "Saving SessionMap: " + sessionEntry.getValue());
    }

    @Override
    public void add(int location, T object) {
        valueObj.add(location, object);
        needsSaving();
    }

    @Override
    public boolean add(T object) {
        // Scheduling before the change is harmless, because the save reads valueObj only later.
        needsSaving();
        return valueObj.add(object);
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        needsSaving();
        return valueObj.addAll(location, collection);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        needsSaving();
        return valueObj.addAll(collection);
    }

    @Override
    public void clear() {
        needsSaving();
        valueObj.clear();
    }

    @Override
    public boolean contains(Object object) {
        return valueObj.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return valueObj.containsAll(collection);
    }

    @Override
    public boolean equals(Object o) {
        return valueObj.equals(o);
    }

    @Override
    public T get(int location) {
        return valueObj.get(location);
    }

    @Override
    public int hashCode() {
        return valueObj.hashCode();
    }

    @Override
    public int indexOf(Object object) {
        return valueObj.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return valueObj.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        // Iterators, list iterators and sub-lists write through to valueObj without scheduling a
        // save. Their changes are stored only when a later mutating call triggers one.
        return valueObj.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return valueObj.lastIndexOf(object);
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator() {
        return valueObj.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator(int location) {
        return valueObj.listIterator(location);
    }

    @Override
    public T remove(int location) {
        needsSaving();
        return valueObj.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        needsSaving();
        return valueObj.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        needsSaving();
        return valueObj.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        needsSaving();
        return valueObj.retainAll(collection);
    }

    @Override
    public T set(int location, T object) {
        needsSaving();
        return valueObj.set(location, object);
    }

    @Override
    public int size() {
        return valueObj.size();
    }

    @NonNull
    @Override
    public List<T> subList(int start, int end) {
        return valueObj.subList(start, end);
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return valueObj.toArray();
    }

    @NonNull
    @Override
    public <T1> T1[] toArray(@NonNull T1[] array) {
        return valueObj.toArray(array);
    }

    @Override
    public String toString() {
        return valueObj.toString();
    }
}
