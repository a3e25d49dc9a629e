package com.elranix.dbp.persistence.specification.history;

import com.elranix.dbp.core.utils.SearchCriteria;
import com.elranix.dbp.persistence.dbo.history.UserRoleHistoryDbo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * One search term on user role history rows. Fields of the embedded key (userId,
 * revisionNumber) are searchable by their own names.
 */
public class UserRoleHistorySpecification implements Specification<UserRoleHistoryDbo> {

    private final SearchCriteria criteria;

    public UserRoleHistorySpecification(final SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<UserRoleHistoryDbo> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return criteria.toPredicate(root, "userRoleHistoryPKDbo", builder);
    }
}
