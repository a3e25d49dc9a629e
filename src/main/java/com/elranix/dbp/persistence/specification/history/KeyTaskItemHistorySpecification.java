package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.KeyTaskItemHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on key task item history rows. Fields of the embedded key (keyScheduleItemId,
 * revisionNumber) are searchable by their own names.
 */
public class KeyTaskItemHistorySpecification implements Specification<KeyTaskItemHistoryDbo> {

    private final SearchCriteria criteria;

    public KeyTaskItemHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<KeyTaskItemHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "keyTaskItemHistoryPKDbo", builder);
    }
}
