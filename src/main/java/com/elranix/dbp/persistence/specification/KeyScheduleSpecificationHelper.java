package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.StringUtils;

/**
 * Same window logic as the dock schedule helper, applied to key schedules.
 */
public class KeyScheduleSpecificationHelper {

  /**
   * The window is computed each time the Specification is turned into a query.
   */
  public static Specification<KeyScheduleDbo> activeOn(final String date) {
    return new Specification<KeyScheduleDbo>() {
      @Override
      public Predicate toPredicate(Root<KeyScheduleDbo> root, CriteriaQuery<?> query, CriteriaBuilder cb) {

        //Now
        Calendar c = Calendar.getInstance();
        // With no date the window is the 24 hours before now, e.g. 10:00 yesterday to 10:00 today.
        c.add(Calendar.DATE, -1);
        Date activeStart = c.getTime();
        c.add(Calendar.DATE, 1);
        Date activeEnd = c.getTime();


        //Date
        //check if date given as param
        if (!StringUtils.isEmpty(date) ) {
          // The date must be a full ISO date-time; a malformed value makes parsing throw
          // IllegalArgumentException.
          DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
          DateTime jdt = formatter.parseDateTime(date);

          MutableDateTime startOfDay = jdt.toMutableDateTime();
          startOfDay.setTime(0,0,0,0);
          MutableDateTime endOfDay = jdt.toMutableDateTime();
          // The fourth argument is milliseconds, giving an end of 23:59:59.999.
          endOfDay.setTime(23,59,59,999);

          activeStart = startOfDay.toDate();
          activeEnd = endOfDay.toDate();
        }

        //Start
        Predicate start = cb.greaterThan(root.get("start"), activeStart);
        // Strict comparisons exclude values equal to the window bounds.
        Predicate end = cb.lessThan(root.get("start"), activeEnd);
        // Matching the start branch, the end branch or the through branch is enough for the
        // schedule to be selected.
        Predicate startPredicate = cb.and(start, end);

        //End
        Predicate endStart = cb.greaterThan(root.get("end"), activeStart);
        Predicate endEnd = cb.lessThan(root.get("end"), activeEnd);
        Predicate endPredicate = cb.and(endStart, endEnd);

        //Or running through the whole window
        Predicate throughPredicate = cb.and(cb.lessThanOrEqualTo(root.get("start"), activeStart),
            cb.greaterThanOrEqualTo(root.get("end"), activeEnd));

        //Either start or end in this day, or the day within the schedule
        Predicate combined = cb.or(startPredicate, endPredicate, throughPredicate);

        return combined;
      }
    };
  }
}
