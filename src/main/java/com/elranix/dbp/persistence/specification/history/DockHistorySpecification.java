package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.DockHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on dock history rows. Fields of the embedded key (dockId,
 * revisionNumber) are searchable by their own names.
 */
public class DockHistorySpecification implements Specification<DockHistoryDbo> {

    private final SearchCriteria criteria;

    public DockHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<DockHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "dockHistoryPKDbo", builder);
    }
}
