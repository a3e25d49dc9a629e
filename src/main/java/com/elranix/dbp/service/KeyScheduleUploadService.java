/*
 * Turns an uploaded CSV of key box numbers into upgrade schedules for the matching keys and
 * reports how many rows matched. Each row's first column is looked up, and every key found gets a
 * schedule item and a task item. Depending on the request's single-schedule flag, these attach
 * either to a schedule and task made for that key alone or to one schedule and task shared by the
 * whole upload. Rows with no key are counted and listed as failures, and a user-activity record is
 * saved after parsing.
 */
package com.elranix.dbp.service;

import com.elranix.dbp.controller.KeyScheduleController;
import com.elranix.dbp.persistence.converter.ConverterKeyTaskItem;
import com.elranix.dbp.persistence.converter.ConverterKeyUploadSchedule;
import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.KeyUploadSchedule;
import com.elranix.dbp.persistence.dto.KeyUploadScheduleResult;
import com.elranix.dbp.persistence.repository.KeyRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleItemRepository;
import com.elranix.dbp.persistence.repository.KeyScheduleRepository;
import com.elranix.dbp.persistence.repository.KeyTaskItemRepository;
import com.elranix.dbp.persistence.repository.KeyTaskRepository;
import com.elranix.dbp.persistence.repository.UserActivityRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KeyScheduleUploadService {
  
  protected final Log logger = LogFactory.getLog(getClass());
  
  @Autowired
  private KeyRepository keyRepository;
  
  @Autowired
  private KeyScheduleRepository keyScheduleRepository;
  
  @Autowired
  private KeyTaskRepository keyTaskRepository;
  
  @Autowired
  private KeyScheduleItemRepository keyScheduleItemRepository;
  
  @Autowired
  private KeyTaskItemRepository keyTaskItemRepository;
  
  @Autowired
  private UserActivityRepository userActivityRepository;
  
  /**
   * Counts are per row, not per key: three rows, where one finds no key and another finds two
   * keys, give total 3, failed 1, successful 2, while three schedule items are saved.
   */
  public KeyUploadScheduleResult upload(InputStream file, KeyUploadSchedule schedule, int userId) {
    KeyUploadScheduleResult result = new KeyUploadScheduleResult();
    int totalCount = 0;
    int failedCount = 0;
    
    try {
      ConverterKeyUploadSchedule converter = new ConverterKeyUploadSchedule();
      
      KeyScheduleDbo dboKeySchedule = null;
      KeyTaskDbo dboKeyTask = null;
      
      // RFC4180 here has no header handling, so a header line is looked up like any box number and
      // counted as failed if no key matches it.
      CSVParser parser = CSVParser.parse(new InputStreamReader(file), CSVFormat.RFC4180);
      for (CSVRecord csvRecord : parser) {
        totalCount++;
        String keyBoxNumber = csvRecord.get(0);
        
        List<KeyDbo> dboKeys = keyRepository.findByBoxNumber(keyBoxNumber);
        if (dboKeys != null && !dboKeys.isEmpty()) {
          for (KeyDbo dboKey : dboKeys) {
            
            // With the single-schedule flag set, a new schedule named after the box number is
            // saved for every key found; otherwise only the first found key creates one and later
            // keys reuse it.
            if (schedule.getSingleSchedule() || (dboKeySchedule == null)) {
              dboKeySchedule = converter.toDBOInstance(schedule);
              if (schedule.getSingleSchedule()) {
                dboKeySchedule.setName(dboKey.getBoxNumber());
              }
              keyScheduleRepository.save(dboKeySchedule);
            }
            
            // The task follows the same rule as the schedule and must come after it, because it
            // takes the schedule's generated id.
            if (schedule.getSingleSchedule() || (dboKeyTask == null)) {
              dboKeyTask = new KeyTaskDbo();
              dboKeyTask.setKeyScheduleId(dboKeySchedule.getKeyScheduleId());
              dboKeyTask.setPackageId(schedule.getPackageId());
              dboKeyTask.setType("Upgrade");
              dboKeyTask.setLastChangedBy(userId);
              keyTaskRepository.save(dboKeyTask);
            }
            
            KeyScheduleItemDbo dboScheduleItem = new KeyScheduleItemDbo();
            dboScheduleItem.setKeyId(dboKey.getKeyId());
            dboScheduleItem.setKeyScheduleId(dboKeySchedule.getKeyScheduleId());
            dboScheduleItem.setLastChangedBy(userId);
            keyScheduleItemRepository.save(dboScheduleItem);

            ConverterKeyTaskItem converterKeyTaskItem = new ConverterKeyTaskItem();
            // The task item is built from the current task and the just-saved item, so it needs
            // the item id set by the preceding save.
            KeyTaskItemDbo keyTaskItemDbo = converterKeyTaskItem.toDBOInstance(dboKeyTask, dboScheduleItem);
            keyTaskItemRepository.save(keyTaskItemDbo);
          }
        } else {
          logger.debug("No key found for " + keyBoxNumber);
          failedCount++;
          result.getFailedItems().add(keyBoxNumber);
        }
      }
      
    } catch (IOException ex) {
      // An IOException is only logged, and the method still records activity and returns counts
      // for the rows read before it; other exceptions leave the method and skip both.
      Logger.getLogger(KeyScheduleController.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    //Record user activity
    UserActivityDbo userActivityDbo = new UserActivityDbo();
    userActivityDbo.setActivity(String.format("User uploaded key schedules. Out of %d, %d keys could not be found", totalCount, failedCount));
    userActivityDbo.setActivityTimestamp(Calendar.getInstance().getTime());
    userActivityDbo.setActivityType("Uploaded");
    userActivityDbo.setUserId(userId);
    userActivityRepository.save(userActivityDbo);
    
    // Successful is derived rather than counted, so it covers rows with at least one key no matter
    // how many keys each row matched.
    result.setTotal(totalCount);
    result.setFailed(failedCount);
    result.setSuccessful(totalCount - failedCount);
    
    return result;
  }
}
