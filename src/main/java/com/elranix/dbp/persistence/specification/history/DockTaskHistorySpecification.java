package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.DockTaskHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on dock task history rows. Fields of the embedded key (dockTaskId,
 * revisionNumber) are searchable by their own names.
 */
public class DockTaskHistorySpecification implements Specification<DockTaskHistoryDbo> {

    private final SearchCriteria criteria;

    public DockTaskHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<DockTaskHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "dockTaskHistoryPKDbo", builder);
    }
}
