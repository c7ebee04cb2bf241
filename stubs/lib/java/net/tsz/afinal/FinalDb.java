// Stand-in for afinal's FinalDb (net.tsz.afinal): a small replacement written for this project.
// One table a class (named by @Table or the class's simple name, made when first used), one column a field
// that is not static, not @Transient and of a plain type; @Id, or else the field named id, is the primary key.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

public class FinalDb {

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private static final Map<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

	private final Context context;
	private final SQLiteDatabase db;
	private final Set<String> tables = new HashSet<String>();

	private FinalDb(Context context, String dbName, int dbVersion, final DbUpdateListener listener) {
		this.context = context;
		db = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// With no listener, this stub leaves the old tables as they are on a version
				// change, unlike afinal, which drops every table then.
				if (listener != null) {
					listener.onUpgrade(db, oldVersion, newVersion);
				}
			}
		}.getWritableDatabase();
	}

	// One instance a database name (made again for another Application, as each Robolectric test has its own)
	public static synchronized FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion, DbUpdateListener dbUpdateListener) {
		Context app = context.getApplicationContext();
		FinalDb dao = daoMap.get(dbName);
		if (dao == null || dao.context != app) {
			dao = new FinalDb(app, dbName, dbVersion, dbUpdateListener);
			daoMap.put(dbName, dao);
		}
		return dao;
	}

	public void save(Object entity) {
		List<Field> fields = fields(entity.getClass());
		Field id = idField(fields);
		boolean auto = "INTEGER".equals(type(id));
		long rowId = db.insert(table(entity.getClass(), fields, id), null, values(entity, fields, auto ? id : null));
		// This stub writes the new row id back into an integer key, while afinal's save leaves the
		// key unset.
		if (auto) {
			set(id, entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId : (Object) (int) rowId);
		}
	}

	public void update(Object entity) {
		List<Field> fields = fields(entity.getClass());
		Field id = idField(fields);
		db.update(table(entity.getClass(), fields, id), values(entity, fields, id), id.getName() + "=?", new String[] { String.valueOf(get(id, entity)) });
	}

	public void update(Object entity, String strWhere) {
		List<Field> fields = fields(entity.getClass());
		Field id = idField(fields);
		db.update(table(entity.getClass(), fields, id), values(entity, fields, id), strWhere, null);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		List<Field> fields = fields(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(table(clazz, fields, idField(fields)), null, null, null, null, null, null);
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field f : fields) {
					int i = cursor.getColumnIndex(f.getName());
					if (i >= 0 && !cursor.isNull(i)) {
						Class<?> t = f.getType();
						set(f, entity, t == String.class ? cursor.getString(i)
								: t == int.class || t == Integer.class ? (Object) cursor.getInt(i)
								: t == long.class || t == Long.class ? (Object) cursor.getLong(i)
								: t == boolean.class || t == Boolean.class ? (Object) (cursor.getInt(i) != 0)
								: t == float.class || t == Float.class ? (Object) cursor.getFloat(i) : (Object) cursor.getDouble(i));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	public void deleteAll(Class<?> clazz) {
		List<Field> fields = fields(clazz);
		db.delete(table(clazz, fields, idField(fields)), null, null);
	}

	// The table's name, after CREATE TABLE IF NOT EXISTS the first time
	private synchronized String table(Class<?> clazz, List<Field> fields, Field id) {
		Table table = clazz.getAnnotation(Table.class);
		// Without @Table this stub uses the simple class name, unlike afinal, which uses the full
		// class name with dots turned into underscores.
		String name = table != null ? table.name() : clazz.getSimpleName();
		if (tables.add(name)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
			for (Field f : fields) {
				sql.append(f.getName()).append(' ').append(type(f));
				if (f == id) {
					sql.append("INTEGER".equals(type(f)) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
				sql.append(',');
			}
			sql.setCharAt(sql.length() - 1, ')');
			db.execSQL(sql.toString());
		}
		return name;
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !f.isAnnotationPresent(Transient.class) && type(f) != null) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static Field idField(List<Field> fields) {
		for (Field f : fields) {
			if (f.isAnnotationPresent(Id.class)) {
				return f;
			}
		}
		// Here only a field named id is the fallback key; afinal also accepts one named _id.
		for (Field f : fields) {
			if (f.getName().equals("id")) {
				return f;
			}
		}
		throw new IllegalArgumentException("no @Id or id field");
	}

	// The column type of a field, or null for a type that has no column
	private static String type(Field f) {
		Class<?> t = f.getType();
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		return t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : null;
	}

	private static ContentValues values(Object entity, List<Field> fields, Field skip) {
		ContentValues cv = new ContentValues();
		for (Field f : fields) {
			if (f == skip) {
				continue;
			}
			Object v = get(f, entity);
			if (v == null) {
				cv.putNull(f.getName());
			} else if (v instanceof Boolean) {
				cv.put(f.getName(), (Boolean) v ? 1 : 0);
			} else {
				cv.put(f.getName(), v.toString());
			}
		}
		return cv;
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void set(Field f, Object entity, Object value) {
		try {
			f.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
