package com.elranix.dbp.persistence.specification;

import com.elranix.dbp.persistence.dbo.DockScheduleDbo;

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
 * Builds the query filter that selects dock schedules touching one day, or the last 24 hours when
 * no date is given.
 */
public class DockScheduleSpecificationHelper {

  /**
   * The returned Specification computes its window each time it is turned into a query, not when
   * it is created.
   */
  public static Specification<DockScheduleDbo> activeOn(final String date) {
    return new Specification<DockScheduleDbo>() {
      @Override
      public Predicate toPredicate(Root<DockScheduleDbo> root, CriteriaQuery<?> query, CriteriaBuilder cb) {

        //Now
        Calendar c = Calendar.getInstance();
        // Default window ends at the current instant and starts 24 hours earlier, e.g. a call at
        // 10:00 covers 10:00 the day before until 10:00 now.
        c.add(Calendar.DATE, -1);
        Date activeStart = c.getTime();
        c.add(Calendar.DATE, 1);
        Date activeEnd = c.getTime();


        //Date
        //check if date given as param
        if (!StringUtils.isEmpty(date) ) {
          // Input must be a full ISO date-time including time; anything else makes parseDateTime
          // throw IllegalArgumentException out of toPredicate.
          DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
          DateTime jdt = formatter.parseDateTime(date);

          MutableDateTime startOfDay = jdt.toMutableDateTime();
          startOfDay.setTime(0,0,0,0);
          MutableDateTime endOfDay = jdt.toMutableDateTime();
          // The last argument is milliseconds, so the window ends at 23:59:59.999 on that day.
          endOfDay.setTime(23,59,59,999);

          activeStart = startOfDay.toDate();
          activeEnd = endOfDay.toDate();
        }

        //Start
        Predicate start = cb.greaterThan(root.get("start"), activeStart);
        // Both bounds are strict, so a value exactly equal to either end of the window does not
        // match.
        Predicate end = cb.lessThan(root.get("start"), activeEnd);
        // A schedule matches when either its start or its end falls inside the window, or when it
        // runs through the whole window.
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
