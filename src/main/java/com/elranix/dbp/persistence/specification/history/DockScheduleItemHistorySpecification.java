package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.DockScheduleItemHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on dock schedule item history rows. Fields of the embedded key (dockScheduleItemId,
 * revisionNumber) are searchable by their own names.
 */
public class DockScheduleItemHistorySpecification implements Specification<DockScheduleItemHistoryDbo> {

    private final SearchCriteria criteria;

    public DockScheduleItemHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<DockScheduleItemHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "dockScheduleItemHistoryPKDbo", builder);
    }
}
