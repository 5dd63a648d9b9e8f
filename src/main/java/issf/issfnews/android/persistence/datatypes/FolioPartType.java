/*
 * Stores a FolioPart field in an ORMLite column as a string holding the part's local storage id.
 * Reading turns that id back into an object by querying the Article DAO first and the
 * OtherFolioPart DAO second. Writes go through javaToSqlArg. Reads go through resultToSqlArg,
 * which fetches the raw string, and then sqlArgToJava. One shared instance is handed out by
 * getSingleton, and the private constructor fixes the column type to STRING.
 */
package issf.issfnews.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Reference type for ORMLite objects that contain other Persistable objects.
 * 
 * The child object is stored by its local storage id and looked up in the DAOs when read back.
 */
public class FolioPartType extends BaseDataType {

	/**
	 * Shared instance returned by getSingleton; the class keeps no per-field state, so one object
	 * serves every field that uses it.
	 */
	private static final FolioPartType _singleton = new FolioPartType();
	private static final String[] _associatedClassNames = new String[] { "issf.issfnews.android.model.FolioPart" };

	private FolioPartType() {
		super(SqlType.STRING, new Class[0]);
	}
	
	protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);

	}
	
	/**
	 * @return the singleton form of the FolioPartType class
	 */
	public static FolioPartType getSingleton() {
		return _singleton;
	}
	
	public String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}

	/**
	 * Lookup order matters: an id found in the Article table wins even if an OtherFolioPart row
	 * has the same id. A key found in neither table raises SQLException rather than returning
	 * null.
	 */
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		
		String key = (String)sqlArg;
		
		FolioPart part = (FolioPart)Article.getDao().queryForId(key);
		
		if (part == null) {
			part = (FolioPart)OtherFolioPart.getDao().queryForId(key);
		
			if (part == null) {
				throw new SQLException("Could not find FolioPart for id: " + key);
			}
		}
		
		return part;
	}

	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		
		try {
			FolioPart part = (FolioPart)javaObject;
			// A null part is stored as a null column; any other part is stored by its local
			// storage id.
			return (part != null ? part.getLocalStorageId() : null);
		}
		catch (Exception ex) {
			// A value that is not a FolioPart fails the cast above, and that exception is
			// rewrapped here as an SQLException.
			throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, ex);
		}
	}

	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for FolioPart types are not supported");
	}
	
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	public boolean isValidForField(Field field) {
		Class<?> type = field.getType();
		// Accepts FolioPart and any of its subtypes, so fields declared with a subtype also
		// qualify.
		return FolioPart.class.isAssignableFrom(type);
	}

	public boolean isComparable() {
		return true;
	}

	public boolean isAppropriateId() {
		return false;
	}

	public Class<?> getPrimaryClass() {
		return FolioPart.class;
	}
	
}
