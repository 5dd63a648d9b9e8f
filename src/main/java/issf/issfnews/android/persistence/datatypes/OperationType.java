/*
 * Persists an Operation field as the string id of the operation. On read, that id is resolved by
 * trying the SectionDownload, SectionUpdate, FolioDownload and FolioUpdate DAOs in that order.
 * Unlike FolioPartType, an id found in none of them reads back as null instead of failing. Only
 * operations that implement Persistable are written with their id; others are stored as null.
 * ORMLite uses the single instance from getSingleton, reading the column with resultToSqlArg and
 * converting it with sqlArgToJava.
 */
package issf.issfnews.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import issf.issfnews.android.library.operation.FolioDownload;
import issf.issfnews.android.library.operation.FolioUpdate;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.SectionDownload;
import issf.issfnews.android.library.operation.SectionUpdate;
import issf.issfnews.android.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Used to store references in ORMLite to Operation object instances.
 */
public class OperationType extends BaseDataType {

	private static final OperationType _singleton = new OperationType();
	private static final String[] _associatedClassNames = new String[] { "issf.issfnews.android.utils.operation.Operation" };

	private OperationType() {
		super(SqlType.STRING, new Class[0]);
	}
	
	protected OperationType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);

	}
	
	/**
	 * @return the singleton form of the OperationType class
	 */
	public static OperationType getSingleton() {
		return _singleton;
	}
	
	public String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}

	/**
	 * The first DAO that returns a row decides the type, so an id present in two operation tables
	 * resolves to the earlier one in this chain. A null or unknown key falls through every lookup
	 * and yields null.
	 */
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		
		String key = (String)sqlArg;

		Operation op;
		
		op = (Operation)SectionDownload.getDao().queryForId(key);
		if (op == null) {
			op = (Operation)SectionUpdate.getDao().queryForId(key);
			if (op == null) {
				op = (Operation)FolioDownload.getDao().queryForId(key);
				if (op == null) {
					op = (Operation)FolioUpdate.getDao().queryForId(key);
					if (op == null) {
						op = null;
					}
				}
			}
		}
		
		return op;
	}

	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		
		try {
			// A null value is not an instance of Persistable, so it is stored as a null column
			// just like a non-persistable operation.
			Operation op = (Operation)javaObject;
			// we store a reference to our child class in our db
			return (op instanceof Persistable ? op.getId() : null);
		}
		catch (Exception ex) {
			// A value that is not an Operation fails the cast above, and that exception is
			// rewrapped here as an SQLException.
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, ex);
		}
	}

	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for Operation types are not supported");
	}
	
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	public boolean isValidForField(Field field) {
		Class<?> type = field.getType();
		// Any field whose declared type is Operation or a subtype of it can use this persister.
		return Operation.class.isAssignableFrom(type);
	}

	public boolean isComparable() {
		return false;
	}

	public boolean isAppropriateId() {
		return false;
	}

	public Class<?> getPrimaryClass() {
		return Operation.class;
	}
	
}
