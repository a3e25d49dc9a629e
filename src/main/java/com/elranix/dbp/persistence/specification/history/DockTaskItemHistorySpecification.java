package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.DockTaskItemHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on dock task item history rows. Fields of the embedded key (dockScheduleItemId,
 * revisionNumber) are searchable by their own names.
 */
public class DockTaskItemHistorySpecification implements Specification<DockTaskItemHistoryDbo> {

    private final SearchCriteria criteria;

    public DockTaskItemHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<DockTaskItemHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "dockTaskItemHistoryPKDbo", builder);
    }
}
