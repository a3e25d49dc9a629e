/*
 * Answers user-activity queries for callers holding ADMIN or USER_ADMIN, reading from the injected
 * repository and converting each stored row to a DTO. One endpoint turns an optional search string
 * into a JPA Specification through CriteriaParser and GenericSpecificationsBuilder. Without a
 * search, it matches every row. The other fetches activities between two day bounds built from
 * date strings.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.exceptions.NotAcceptableException;
import com.elranix.dbp.core.exceptions.NotPermittedException;
import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.converter.ConverterUserActivity;
import com.elranix.dbp.persistence.dbo.UserActivityDbo;
import com.elranix.dbp.persistence.dto.UserActivityDto;
import com.elranix.dbp.persistence.repository.UserActivityRepository;
import com.elranix.dbp.persistence.specification.UserActivitySpecification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Activity controller for getting activities
 */
@Controller
@RequestMapping(value="/dbpservice/user")

public class UserActivityController {
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Spring Data repository: findAll takes a Specification, and findByDate takes the two Date
     * bounds.
     */
    @Autowired
    private UserActivityRepository userActivityDao;

    @RequestMapping(method = RequestMethod.GET, value = "/activity/get")
    @ResponseBody
    public List<UserActivityDto> findUserHistory(@RequestParam(value="search", required = false) String search){
        ConverterUserActivity converterUserActivity = new ConverterUserActivity();

        // Create empty spec
        Specification<UserActivityDbo> userActivitySpec = new Specification<UserActivityDbo>() {
            @Override
            public Predicate toPredicate(Root<UserActivityDbo> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                return null;
            }
        };

        // Only null skips parsing, so an empty search string is still handed to the parser, and
        // the parser runs before the role check below.
        if(search != null){
            userActivitySpec = resolveUserActivitySpecification(search);
        }

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuthority = new SimpleGrantedAuthority("USER_ADMIN");
        SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");

        // Authorities compare by name, so exactly ADMIN or USER_ADMIN passes. Anyone else gets
        // NotPermittedException before the repository is queried.
        if (!(authentication.getAuthorities().contains(userAdminAuthority) ||
                authentication.getAuthorities().contains(adminAuthority))) {
            logger.warn("User does not have permission to query user activities");
            throw new NotPermittedException("User does not have permission to query user activities");
        }

        List<UserActivityDbo> userActivityDbos = userActivityDao.findAll(userActivitySpec);
        List<UserActivityDto> userActivityDtos = new ArrayList<>();

        // Rows are converted one by one, so the result keeps the repository's order and is empty
        // when nothing matches.
        for (UserActivityDbo iterateUserActivity : userActivityDbos){
            UserActivityDto userActivityDto = converterUserActivity.toDTOInstance(iterateUserActivity);
            userActivityDtos.add(userActivityDto);
        }

        logger.info("Get for user Activity finished processing");
        return userActivityDtos;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/activity/get_date_changed")
    @ResponseBody
    public List<UserActivityDto> findByDateChanged(
            @RequestParam(value="searchAfter",required = true) String searchAfter,
            @RequestParam(value="searchBefore",required = false) String searchBefore){

        // With no end date the range is one day: searchAfter D yields D 00:00:00 to D 23:59:59.
        // Given an end E, the range runs through E 23:59:59, so the end day is included.
        if (ValidateInternal.isNullOrEmpty(searchBefore)){
            searchBefore = searchAfter +" 23:59:59";
        } else {
            searchBefore = searchBefore +" 23:59:59";
        }

        searchAfter = searchAfter+" 00:00:00";
        logger.info("search date : " + searchAfter + " - " + searchBefore);
        ConverterUserActivity converterUserActivity = new ConverterUserActivity();

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        SimpleGrantedAuthority userAdminAuthority = new SimpleGrantedAuthority("USER_ADMIN");
        SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADMIN");

        if (!(authentication.getAuthorities().contains(userAdminAuthority) ||
                authentication.getAuthorities().contains(adminAuthority))) {
            logger.warn("User does not have permission to query user activities");
            throw new NotPermittedException("User does not have permission to query user activities");
        }

        // Built per call because SimpleDateFormat keeps parsing state and must not be shared
        // across threads. It is lenient by default, so out-of-range fields roll over instead of
        // failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            List<UserActivityDbo> userActivityDbos = userActivityDao.findByDate(dateFormat.parse(searchAfter), dateFormat.parse(searchBefore));
            List<UserActivityDto> userActivityDtos = new ArrayList<>();
            for (UserActivityDbo iterateUserActivity : userActivityDbos) {
                UserActivityDto userActivityDto = converterUserActivity.toDTOInstance(iterateUserActivity);
                userActivityDtos.add(userActivityDto);
            }

            logger.info("Get for user activity by date finished processing");
            return userActivityDtos;
        } catch (ParseException e) {
            logger.info("Date couldn't be used for query");
            throw new NotAcceptableException("Date format is not correct");
        }

    }

    // Resolves criteria to generate specification
    protected Specification<UserActivityDbo> resolveUserActivitySpecification(final String searchParameters) {
        // Creates a new parser and builder on each call. The UserActivitySpecification constructor
        // is passed as the factory the builder uses to make specifications from the parsed
        // criteria.
        CriteriaParser parser = new CriteriaParser();
        GenericSpecificationsBuilder<UserActivityDbo> specBuilder = new GenericSpecificationsBuilder<UserActivityDbo>();
        return specBuilder.build(parser.parse(searchParameters), UserActivitySpecification::new);
    }

}
