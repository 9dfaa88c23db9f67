package pt.beware.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract base class with several useful methods for quick and easy data handling.
 * @param <T> the object type
 * @param <I> the class of the id of this object
 */
public abstract class BaseSync<T extends BaseSync, I> extends BaseDaoEnabled<T, I> implements ListUtils.Id<I> {

  private static final String TAG = CodeUtils.getTag(BaseSync.class);
  @DatabaseField protected int hashCode;
  @DatabaseField protected boolean active;

  @Override
  public Dao<T, I> getDao() {
    // noinspection unchecked
    Dao<T, I> dao = super.getDao();
    if (dao == null) {
      // If the object was not given a dao, it falls back to the one registered in BaseDatabase for
      // its runtime class.
      dao = BaseDatabase.getDao_((Class<T>) getClass());
    }
    return dao;
  }

  private RuntimeExceptionDao<T, I> getRTDaoAuto() {
    return BaseDatabase.getRTDao((Class<T>) getClass());
  }

  /**
   * Stores the object using the automatically retrieved RuntimeExceptionDao object. DO NOT CALL FOR BATCH TASKS, use the other method and pass the dao as a parameter.
   * @see #store(com.j256.ormlite.dao.RuntimeExceptionDao)
   */
  public int store() {
    return store(getRTDaoAuto());
  }

  /**
   * Stores the object using the passed dao via {@link com.j256.ormlite.dao.RuntimeExceptionDao#createOrUpdate(Object)}
   * @param dao a RuntimeExceptionDao object used to perform sql commands
   */
  public int store(RuntimeExceptionDao<T, I> dao) {
    //noinspection unchecked
    hashCode = hashCode();
    active = true;
    return daoStore(dao, (T) this).getNumLinesChanged();
  }

  protected Dao.CreateOrUpdateStatus daoStore(RuntimeExceptionDao<T, I> dao, T t) {
    Log.v(TAG, "Storing %s id %s", getClass().getSimpleName(), getId());
    return dao.createOrUpdate(t);
  }

  /**
   * Stores in a batch all the elements of the collection.
   * @param col A collection of BaseSync objects; nothing is done if it is null or empty
   * @param dao the dao object used to perform sql commands
   */
  public static <T extends BaseSync<T, I>, I> void store(@Nullable Collection<T> col, @NonNull final RuntimeExceptionDao<T, I> dao) {
    if (col != null && !col.isEmpty()) {
      // Converting to a HashSet drops elements that are equal under equals/hashCode, so each
      // distinct object is stored once per batch; input that is already a Set is used as is.
      final Collection<T> finalCollection = (col instanceof Set ? col : new HashSet<>(col));

      // Running all stores inside callBatchTasks lets the dao group the writes instead of handling
      // each createOrUpdate on its own.
      dao.callBatchTasks(new Callable<Object>() {
        @Override
        @Nullable
        public Object call() throws Exception {
          for (T v : finalCollection) v.store(dao);
          return null;
        }
      });
    }
  }

  private static RuntimeExceptionDao<?, Object> getRTDao_() {
    return BaseDatabase.getRTDao(getSubclass());
  }

  private static Class<?> getSubclass() {
    // The anonymous subclass exists only so getEnclosingClass can report the class that declares
    // it; because it is declared here, that is always BaseSync, never the calling subclass.
    Object anchor = new Object() {
    };
    return anchor.getClass().getEnclosingClass();
  }

  protected static <T, I> T queryForId(RuntimeExceptionDao<T, Integer> dao, I id) {
    try {
      QueryBuilder<T, Integer> qb = dao.queryBuilder();
      // The active filter comes first and is joined with and(), so only rows still marked active
      // are returned by id.
      filterActiveAnd(qb.where()).eq("id", id);
      return qb.queryForFirst();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @NonNull
  protected static <T> List<T> queryForAll(RuntimeExceptionDao<T, ?> dao) {
    try {
      return filterActive(dao.queryBuilder()).query();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static <T, I> QueryBuilder<T, I> filterActive(QueryBuilder<T, I> qb) {
    try {
      qb.where().eq("active", true);
      return qb;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected static <T, I> Where<T, I> andFilterActive(Where<T, I> where) {
    try {
      // This adds the active condition after a condition the caller already added to the Where.
      return where.and().eq("active", true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected static <T, I> Where<T, I> filterActiveAnd(Where<T, I> where) {
    try {
      // The trailing and() leaves the Where open, so the caller must add one more condition or the
      // query will not build.
      return where.eq("active", true).and();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets a list of the objects referenced by the ids list.
   * @param ids   list of ids to get
   * @param dao   dao object used to perform sql commands
   * @return  a never null list of queried objects from the ids parameter
   */
  @NonNull
  public static <T, I> List<T> queryByIds(List<I> ids, RuntimeExceptionDao<T, Integer> dao) {
    try {
      QueryBuilder<T, Integer> qb = dao.queryBuilder();
      filterActiveAnd(qb.where()).in("id", ids);
      return qb.query();
    } catch (SQLException e) {
      Log.e("get(" + ids + ") -> " + e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  public static <T, O> List<T> queryForEq(String fieldName, O value, RuntimeExceptionDao<T, ?> dao) {
    try {
      QueryBuilder<T, ?> qb = dao.queryBuilder();
      filterActiveAnd(qb.where()).eq(fieldName, value);
      return qb.query();
    } catch (SQLException e) {
      Log.e(CodeUtils.getTag(getSubclass()), e.getMessage() + "", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Updates and copies the info of the object stored in the db into this object.
   */
  @Override
  public int refresh() {
    try {
      // When the object already has its own dao, the base refresh is used and 0 is returned
      // instead of the row count.
      if (super.getDao() != null) {
        super.refresh();
        return 0;
      } else {
        // Without an attached dao, a dao for the runtime class is looked up and its refresh count
        // is returned.
        @SuppressWarnings("unchecked") RuntimeExceptionDao<T, I> dao = getRTDaoAuto();
        return dao.refresh((T) this);
      }
    } catch (SQLException e) {
      Log.e(CodeUtils.getTag(getClass()), e.getMessage() + "", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Updates the record in the db with this object's values
   */
  @Override
  public int update() {
    try {
      return super.update();
    } catch (SQLException e) {
      Log.e(CodeUtils.getTag(getClass()), e.getMessage() + "", e);
      throw new RuntimeException(e);
    }
  }

  public static <I, T extends BaseSync<T, I>> int deactivateAll(RuntimeExceptionDao<T, I> dao) {
    return setActive(dao, false);
  }

  public static <I, T extends BaseSync<T, I>> int deactivate(final Iterable<I> ids, RuntimeExceptionDao<T, I> dao) {
    return deactivate(dao, "id", ids);
  }

  public static <I, T extends BaseSync<T, I>> int deactivate(RuntimeExceptionDao<T, I> dao, String column, final Iterable<I> ids) {
    return setActiveIn(dao, column, ids, false);
  }

  public static <I, T extends BaseSync<T, I>> int setActiveIn(RuntimeExceptionDao<T, I> dao, String column, final Iterable<I> ids, boolean active) {
    UpdateBuilder<T, ?> ub = dao.updateBuilder();
    try {
      ub.updateColumnValue("active", active);
      // The ids are placed in an IN clause on the named column; only matching rows change, and the
      // return value is the number of rows updated.
      ub.where().in(column, ids);
      return ub.update();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public static <I, T extends BaseSync<T, I>> int setActive(RuntimeExceptionDao<T, I> dao, boolean active) {
    // Null column and ids mean no filter, so every row gets the given active value.
    return setActiveNotIn(dao, null, null, active);
  }

  public static <I, T extends BaseSync<T, I>> int setActiveNotIn(RuntimeExceptionDao<T, I> dao, @Nullable String column, @Nullable final Iterable<I> ids, boolean active) {
    UpdateBuilder<T, ?> ub = dao.updateBuilder();
    try {
      ub.updateColumnValue("active", active);
      // An empty or null id list adds no where clause, so the update touches every row; with
      // deactivateOthers that deactivates the whole table.
      if (column != null && ids != null && ids.iterator().hasNext()) {
        ub.where().notIn(column, ids);
      }
      return ub.update();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public static <I, T extends BaseSync<T, I>> int deactivateOthers(RuntimeExceptionDao<T, I> dao, final Iterable<I> ids) {
    return setActiveNotIn(dao, "id", ids, false);
  }

  @NonNull
  public static <I, T extends BaseSync<T, I>> HashSet<I> getIds(List<T> result) {
    HashSet<I> idset = new HashSet<>();
    for (BaseSync<T, I> s : result) {
      idset.add(s.getId());
    }
    return idset;
  }

  protected static <T extends BaseSync> String getIdsString(List<T> list) {
    HashSet<Object> idset = getIds(list);
    // For example, ids 3 and 7 give "3,7"; the order follows the HashSet, not the list.
    return StringUtils.join(idset, ",");
  }

  protected static <T extends BaseSync> List<T> fromIdsString(RuntimeExceptionDao<T, Integer> dao, String ids) {
    // The ids are split on commas and passed as strings, the reverse of getIdsString; an empty
    // input becomes a single empty id.
    return queryByIds(Arrays.asList(ids.split(",")), dao);
  }

  @Override
  public abstract I getId();

  public void writeToParcel(Parcel out, int flags) {
    I id = getId();
    // Only Integer and String ids can be written; getCreator must read the same type back, because
    // only the id goes into the parcel.
    if (id instanceof Integer) {
      out.writeInt((Integer) id);
    } else if (id instanceof String) {
      out.writeString((String) id);
    } else {
      throw new UnsupportedOperationException("Not implemented");
    }
  }

  public void readFromParcel(Parcel in) {
    throw new UnsupportedOperationException("Not implemented");
  }

  public int describeContents() {
    return 0;
  }

  protected static <T, I> Parcelable.Creator<T> getCreator(final Class<T> aClass, final Class<I> iClass) {
    return new Parcelable.Creator<T>() {
      public T createFromParcel(Parcel in) {
        final T result;
        if (iClass.equals(Integer.class)) {
          // The object is rebuilt by loading its id from the database, so it must have been stored
          // before it was parcelled.
          result = BaseDatabase.getRTDao(aClass).queryForId(in.readInt());
        } else if (iClass.equals(String.class)) {
          result = BaseDatabase.getRTDao(aClass).queryForId(in.readString());
        } else {
          throw new UnsupportedOperationException("Not implemented");
        }

        return result;
      }

      @SuppressWarnings("unchecked") public T[] newArray(int size) {
        return (T[]) Array.newInstance(aClass, size);
      }
    };
  }

  @NonNull protected Dao.CreateOrUpdateStatus createIfDoesntExist(final RuntimeExceptionDao<T, I> dao, T t) {
    return createIfDoesntExist(dao, t, true);
  }

  /**
   * Checks if object is in database. If not, creates it.
   * @param dao A dao to perform the queries
   * @param t the object that isn't necessarily in the database
   * @param log whether to log when the object is created
   * @return a CreateOrUpdateStatus indicating if the object existed
   */
  @NonNull protected Dao.CreateOrUpdateStatus createIfDoesntExist(final RuntimeExceptionDao<T, I> dao, T t, boolean log) {
    final I id = getId();
    final Dao.CreateOrUpdateStatus status;
    // An existing row is left unchanged and reported as neither created nor updated, with 0 lines
    // changed.
    if (dao.idExists(id)) {
      status = new Dao.CreateOrUpdateStatus(false, false, 0);
    } else {
      if (log) {
        Log.v(TAG, "Storing %s id %s", getClass().getSimpleName(), id);
      }
      // The status is created-only and carries the row count that dao.create returns.
      status = new Dao.CreateOrUpdateStatus(true, false, dao.create(t));
    }
    return status;
  }
}
