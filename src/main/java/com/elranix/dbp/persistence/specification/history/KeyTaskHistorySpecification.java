package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.KeyTaskHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on key task history rows. Fields of the embedded key (keyTaskId,
 * revisionNumber) are searchable by their own names.
 */
public class KeyTaskHistorySpecification implements Specification<KeyTaskHistoryDbo> {

    private final SearchCriteria criteria;

    public KeyTaskHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<KeyTaskHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "keyTaskHistoryPKDbo", builder);
    }
}
