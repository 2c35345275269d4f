package com.galririo.db;

import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Each entry is three records in a row: a key record at n, its data at n+1, and a secondary value
 * at n+2. Entries are addressed by n, the key record ID.
 */
public final class KeyedRecordStore {
    
     private String storeName = null;
     public KeyedRecordStore(String storeName)
     {
    	this.storeName = storeName;
     }
     
     /**
      * The "\nKEY\n" marker is what the key filters in findFirstIndex, findKeyIndex and
      * getAllStrings match on.
      */
     private static byte[] toKeyBytes(String id) {
         StringBuffer sb = new StringBuffer();
         sb.append("\nKEY\n");
         sb.append(id);
         try {
             return sb.toString().getBytes("UTF-8");
         } catch (Exception ex) {
             return sb.toString().getBytes();
         }
     }

     
     private RecordStore openStore() throws Exception{
    	 return RecordStore.openRecordStore(storeName, true);
     }
   
 /**
   * Sets a key to a record ID.
   * @param index the record entry index.
   * @param key the record key.
   */
  public synchronized void setString(final int index, final String key)   
  {
    // Set a string value to the index                                        
 	 writeRecord(index, toKeyBytes(key), 0);
  }
  
  
  public synchronized void setBytes(final int index, final byte[] data) {
	  writeRecord(index, data, 1);
  }

  /**
   * An offset of 0 writes the key record and 1 writes the data record. Failures are ignored, and
   * the store is still closed.
   */
  private void writeRecord(final int index, final byte[] data, final int offset) {
	  RecordStore db = null;
      try {
        db = openStore();
        db.setRecord(index+offset, data, 0, data.length);
      } catch (Exception ex) {
      } finally {
        closeStore(db);
      }
	  
  }

  public synchronized int addEntry(
      final String id,     // Entry id
      final byte[] data,   // Record data
      final int offset,    // Record offset
      final int length,    // Record length
      final String keyValue // Secondary key value or null.
      ) {

    RecordStore db = null;

    int keyRecordIndex = -1;
    int dataRecordIndex = -1;
    int valueRecordIndex = -1;
    boolean error = false;
    try {
      byte[] keyBytes = toKeyBytes(id);
      db = openStore();
      // The +1 and +2 offsets used elsewhere rely on these three addRecord calls getting
      // consecutive IDs.
      keyRecordIndex = db.addRecord(
          keyBytes, 0, keyBytes.length);

      dataRecordIndex = db.addRecord(
          data, offset, length);
      
      if (keyValue == null)
      {
    	  // With no keyValue, the value record holds the key record ID as decimal text, for
    	  // example "7".
    	  String value = new StringBuffer().append("").append(keyRecordIndex).toString();
    	  
          byte[] keyValueBytes = null;
          try {
              keyValueBytes = value.getBytes("UTF-8");
          } catch (Exception ex) {
              keyValueBytes = value.getBytes();
          }
          valueRecordIndex = db.addRecord(keyValueBytes, 0, keyValueBytes.length);
      }
      else{
    	  byte[] keyValueBytes = null;
          try {
              keyValueBytes = keyValue.getBytes("UTF-8");
          } catch (Exception ex) {
              keyValueBytes = keyValue.getBytes();
          }
          valueRecordIndex = db.addRecord(keyValueBytes, 0, keyValueBytes.length);
      }
      
      
      // finally still closes the store. The return -1 after it is reached only after an error.
      return keyRecordIndex;
      
    } catch (Exception ex) {
      error = true;
    }

    finally {
        // Roll back the records already added
        if (error)
        {
        	// RMS record IDs start at 1, so a value above 0 means that record was added. If
        	// openStore failed, all three IDs are still -1 and db is never used.
        	if (keyRecordIndex > 0){
        		try {
                    db.deleteRecord(keyRecordIndex);
                } catch (Exception ex) { 
                }
        	}

        	if (dataRecordIndex > 0){
        		try {
                    db.deleteRecord(dataRecordIndex);
                } catch (Exception ex) { 
                }
        	}

        	if (valueRecordIndex > 0){
        		try {
                    db.deleteRecord(valueRecordIndex);
                } catch (Exception ex) { 
                }
        	}
        	
        }
      closeStore(db);
    }

    return -1;
 }

  /**
   * Deletes the key, data and secondary key records of an entry.
   * @param index the record entry index.
   */
  public synchronized boolean deleteEntry(final int index) {
    RecordStore db = null;
    
    try {
      db = openStore();

      // Delete the data entries related to this key in case of
      // its value is the record index.
      try {
    	  // Each delete is tried on its own, so one missing record does not stop the other two.
    	  // The method returns false only when the store cannot be opened.
    	  db.deleteRecord(index);
      } catch (Exception ex) {
      }
      
      // Delete the data entries related to this key in case of
      // its value is the record index.
      try {
    	  db.deleteRecord(index+1);
      } catch (Exception ex) {
      }
      
      // Delete the data entries related to this key in case of
      // its value is the record index.
      try {
    	  db.deleteRecord(index+2);
      } catch (Exception ex) {
      }

      return true;
    } catch (Exception ex) {
        return false;
    } finally {
      closeStore(db);
    }
    
  }

  /**                                                                         
   * Deletes all records; on error the whole record store is deleted.
   */
  public synchronized boolean clearAll() {
    RecordEnumeration enumeration = null;
    RecordStore db = null;
    try {
      db = openStore();
      enumeration = db.enumerateRecords(null, null, false);
      while (enumeration.hasNextElement()) {
        int id = enumeration.nextRecordId();
        db.deleteRecord(id);
      }
    } catch (Exception ex) {
      // Delete the store manually
      closeStore(db);
      // The store is closed first because RMS does not delete an open store. Setting db to null
      // keeps finally from closing it again.
      db = null;
      deleteStore(storeName);
      return false;
    } finally {
      closeEnumeration(enumeration);
      closeStore(db);
    }

    return true;
  }

  /**
   * Returns the string value associated with the record item.
   * 
   * @param id is the record index.                                                   
   */
  public String getString(final int id) {
    RecordStore db = null;
    try {
      db = openStore();
      byte[] record = db.getRecord(id);
      // Remove the key prefix
     byte[] data = new byte[record.length - "\nKEY\n".length()];
     System.arraycopy(
        record, "\nKEY\n".length(),
        data, 0,  data.length);
     return new String(data, "UTF-8");     
    } catch (Exception ex) {
     return null;
    } finally {
      closeStore(db);
    }
  }

  public byte[] getBytes(final int id) {
	    RecordStore db = null;
	    try {
	      db = openStore();	      
	      // id is a key record ID, and its data record is the next ID.
	      return db.getRecord(id + 1);
	    } catch (Exception ex) {
	     return null;
	    } finally {
	      closeStore(db);
	    }	  
  }
  
  /**
   * Finds the first index by key.
   * @param key the key, or null to match any key.
   * @return the first key record ID that matches.
   */
  public int findFirstIndex(String key) {
    RecordStore db = null;
    int recordIndex = -1;
    boolean exactMatch = false;
    try {
        StringBuffer keyRecord = new StringBuffer();
        keyRecord.append("\nKEY\n");
        // A null key matches any key record. A given key must match the whole key exactly.
        if (key != null) {
            keyRecord.append(key);
            exactMatch = true;
        }

        db = openStore();
        RecordFilter keyFilter = new KeyRecordFilter(keyRecord.toString(), exactMatch);
        RecordEnumeration enumeration = db.enumerateRecords(
            keyFilter, null, false);
        // "First" means first in enumeration order, which RMS does not define without a
        // comparator.
        if (enumeration.hasNextElement()) {
            recordIndex = enumeration.nextRecordId();
        }
        enumeration.destroy();
    } catch (Exception ex) {
        // Any failure deletes the whole record store and returns -1.
        closeStore(db);
        db = null;
        deleteStore(storeName);
        return -1;
    } finally {
        closeStore(db);
    }
    return recordIndex;
  }

  /**
   * Finds the record ID by key.
   * @param keyValue the secondary key value.
   * @requires the key is case sensitive.
   */
  public int findKeyIndex(String keyValue) {
    // Searches by secondary value, or by the decimal key record ID when none was given. It returns
    // the key record ID two positions before the match, if that record carries the marker.
    if ((keyValue == null) || (keyValue.length() == 0)) {
        return -1;
    }

    RecordStore db = null;
    try {
        db = openStore();
        RecordFilter keyFilter = new KeyRecordFilter(keyValue, true);
        RecordEnumeration enumeration = db.enumerateRecords(keyFilter, null, false);
        while (enumeration.hasNextElement()) {
            int recordIndex = enumeration.nextRecordId();

            // Get the key value.
            if (recordMatches(db, recordIndex - 2, "\nKEY\n".getBytes())) {
              enumeration.destroy();
              return recordIndex - 2;
            }
        }
        enumeration.destroy();
    } catch (Exception ex) {
        closeStore(db);
        db = null;
        deleteStore(storeName);
    } finally {
      closeStore(db);
    }
    return -1; // Unable to find the key.
  }

  /**
   * Checks if a data matches the record data.
   * @param db is the RecordStore object
   * @param recordIndex the record ID to check.
   * @param matchKey the bytes the record must start with.
   */
  private static boolean recordMatches(
      final RecordStore db,
      final int recordIndex,
      byte[] matchKey) throws RecordStoreNotOpenException, RecordStoreException {
    byte[] record = null;
    try {
        record = db.getRecord(recordIndex);
    } catch (InvalidRecordIDException ex) {
        // Only an invalid ID counts as no match. Other RMS errors reach the caller.
        return false;
    }
    if ((record == null) ||
        (matchKey == null) ||
        (record.length < matchKey.length)) {
        return false;
    }

    boolean result = true;

    // This comparison is case-sensitive
    for (int i = 0; i < matchKey.length; i++) {
        if (record[i] != matchKey[i]) {
            result = false;
            break;
        }
    }

    return result;
  }

  /**
   * Returns all string values associated with their keys. In case of
   * error, the error message is stored in the hashtable 
   * with key is the error number.                                                   
   * In order to detect errors, determine the hashtable size,                          
   * if the hashtable size is 1, please check the value object for detail.  
   *                                                                          
   */
  public Hashtable getAllStrings() {
      RecordEnumeration enumeration = null;
      // The result maps each key record ID to its value record text. Entries with no value record,
      // or an empty one, are skipped.
      RecordFilter keyFilter = new KeyRecordFilter("\nKEY\n");
      RecordStore db = null;
      
      Hashtable strings = new Hashtable();

      int errorKey = -1;
      try {
        db = openStore();
        enumeration = db.enumerateRecords(keyFilter, null, false);
        while (enumeration.hasNextElement()) {
            int recordNumber = enumeration.nextRecordId();
            // Get the key value.
            try {
                byte[] valueBytes = db.getRecord(recordNumber + 2);
                if ((valueBytes != null) && (valueBytes.length > 0)) {
                    strings.put(new Integer(recordNumber), new String(valueBytes, "UTF-8"));
                }
            } catch (InvalidRecordIDException ex) {

            } catch (Exception ex) {
            	// Error entries use negative keys -1, -2 and so on, which stay apart from record
            	// IDs because those start at 1.
            	strings.put(new Integer(errorKey--), recordNumber + ": " + ex.toString() + " " + ex.getMessage());
            	ex.printStackTrace();
            }
        }
      } catch (Exception ex) {
         ex.printStackTrace();
         strings.put(new Integer(errorKey--), ex.toString() + " " + ex.getMessage());
         try {
               // errorKey is not decremented again, so the count goes under the next negative key,
               // for example -2 after a first error at -1.
               strings.put(new Integer(errorKey), "Num records: " + db.getNumRecords());
         } catch (Exception ignore) {
         }
         // Delete the record store db.

        closeStore(db);
        db = null;
        deleteStore(storeName);
      } finally {
         closeEnumeration(enumeration);
         closeStore(db);
      }
      return strings;
  }

  /**
   * Destroys a record enumeration ignoring errors.
   * @param closeable is the closeable object.
   */
  private static void closeEnumeration(final RecordEnumeration closeable) {
      try {
          if (closeable != null) {
              closeable.destroy();
          }
      } catch (Exception ex) {
         // ignore the error
      }
  }

  /**
   * Closes the RMS ignoring errors.
   * @param store is the record store instance. 
   */
  private static void closeStore(final RecordStore store) {
      try {
          if (store != null) {
              store.closeRecordStore();
          }
      } catch (Exception ex) {
         // ignore the error
      }
  }

  /**
   * Deletes the RMS ignoring errors.
   * @param storeName is the record store name. 
   */
  private static void deleteStore(final String storeName) {
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception ex) {
         // ignore the error
      }
  }
  
  /**
   * Returns a byte array object associated with the record item.
   * 
   * @param key is the record key.                                                   
   */
  public byte[] getBytesByKey(String key){
	  // key is the id passed to addEntry, not the secondary value. The data is read from the
	  // record after the key record.
	  int index = findFirstIndex(key);
	  if (index < 0)
		  return null;
	  
	  return getBytes(index);
  }
  
  /**
   * Returns a string value associated with the record item.
   * 
   * @param key is the record key.                                                   
   */
  public String getStringByKey(String key){
	  byte[] bytes = getBytesByKey(key);
	  if (bytes == null)
		  return null;
	  
	  // This decodes with the platform default charset, while getString decodes as UTF-8.
	  return new String(bytes);
  }

}
