package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.DockScheduleHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on dock schedule history rows. Fields of the embedded key (dockScheduleId,
 * revisionNumber) are searchable by their own names.
 */
public class DockScheduleHistorySpecification implements Specification<DockScheduleHistoryDbo> {

    private final SearchCriteria criteria;

    public DockScheduleHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<DockScheduleHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "dockScheduleHistoryPKDbo", builder);
    }
}
