/*
 * Serves HTTP GET endpoints under /dbpservice/history, one for each of fourteen history record
 * types. Each endpoint returns the matching rows as a list of DTOs. Every endpoint takes the same
 * path: an optional search string goes to a protected resolve method, which builds a JPA
 * Specification with CriteriaParser and GenericSpecificationsBuilder. The injected repository for
 * that type then runs findAll with it, and a converter created for the request maps each row to
 * its DTO. When the search parameter is absent, a Specification with a null predicate is used, so
 * Spring Data JPA adds no where clause and every row is returned. The only state shared between
 * requests is the logger and the injected repositories, and no endpoint assigns to either.
 */
package com.elranix.dbp.controller;

import com.elranix.dbp.core.utils.CriteriaParser;
import com.elranix.dbp.core.utils.GenericSpecificationsBuilder;
import com.elranix.dbp.persistence.converter.history.ConverterDockHistory;
import com.elranix.dbp.persistence.converter.history.ConverterDockPackageHistory;
import com.elranix.dbp.persistence.converter.history.ConverterDockScheduleHistory;
import com.elranix.dbp.persistence.converter.history.ConverterDockScheduleItemHistory;
import com.elranix.dbp.persistence.converter.history.ConverterDockTaskHistory;
import com.elranix.dbp.persistence.converter.history.ConverterDockTaskItemHistory;
import com.elranix.dbp.persistence.converter.history.ConverterKeyHistory;
import com.elranix.dbp.persistence.converter.history.ConverterKeyScheduleHistory;
import com.elranix.dbp.persistence.converter.history.ConverterKeyScheduleItemHistory;
import com.elranix.dbp.persistence.converter.history.ConverterKeyTaskHistory;
import com.elranix.dbp.persistence.converter.history.ConverterKeyTaskItemHistory;
import com.elranix.dbp.persistence.converter.history.ConverterPackageHistory;
import com.elranix.dbp.persistence.converter.history.ConverterUserHistory;
import com.elranix.dbp.persistence.converter.history.ConverterUserRoleHistory;
import com.elranix.dbp.persistence.dbo.history.DockHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockPackageHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockScheduleHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockScheduleItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockTaskHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.DockTaskItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyScheduleItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyTaskHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.KeyTaskItemHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.PackageHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.UserHistoryDbo;
import com.elranix.dbp.persistence.dbo.history.UserRoleHistoryDbo;
import com.elranix.dbp.persistence.dto.history.DockHistoryDto;
import com.elranix.dbp.persistence.dto.history.DockPackageHistoryDto;
import com.elranix.dbp.persistence.dto.history.DockScheduleHistoryDto;
import com.elranix.dbp.persistence.dto.history.DockScheduleItemHistoryDto;
import com.elranix.dbp.persistence.dto.history.DockTaskHistoryDto;
import com.elranix.dbp.persistence.dto.history.DockTaskItemHistoryDto;
import com.elranix.dbp.persistence.dto.history.KeyHistoryDto;
import com.elranix.dbp.persistence.dto.history.KeyScheduleHistoryDto;
import com.elranix.dbp.persistence.dto.history.KeyScheduleItemHistoryDto;
import com.elranix.dbp.persistence.dto.history.KeyTaskHistoryDto;
import com.elranix.dbp.persistence.dto.history.KeyTaskItemHistoryDto;
import com.elranix.dbp.persistence.dto.history.PackageHistoryDto;
import com.elranix.dbp.persistence.dto.history.UserHistoryDto;
import com.elranix.dbp.persistence.dto.history.UserRoleHistoryDto;
import com.elranix.dbp.persistence.repository.history.DockHistoryRepository;
import com.elranix.dbp.persistence.repository.history.DockPackageHistoryRepository;
import com.elranix.dbp.persistence.repository.history.DockScheduleHistoryRepository;
import com.elranix.dbp.persistence.repository.history.DockScheduleItemHistoryRepository;
import com.elranix.dbp.persistence.repository.history.DockTaskHistoryRepository;
import com.elranix.dbp.persistence.repository.history.DockTaskItemHistoryRepository;
import com.elranix.dbp.persistence.repository.history.KeyHistoryRepository;
import com.elranix.dbp.persistence.repository.history.KeyScheduleHistoryRepository;
import com.elranix.dbp.persistence.repository.history.KeyScheduleItemHistoryRepository;
import com.elranix.dbp.persistence.repository.history.KeyTaskHistoryRepository;
import com.elranix.dbp.persistence.repository.history.KeyTaskItemHistoryRepository;
import com.elranix.dbp.persistence.repository.history.PackageHistoryRepository;
import com.elranix.dbp.persistence.repository.history.UserHistoryRepository;
import com.elranix.dbp.persistence.repository.history.UserRoleHistoryRepository;
import com.elranix.dbp.persistence.specification.history.DockHistorySpecification;
import com.elranix.dbp.persistence.specification.history.DockPackageHistorySpecification;
import com.elranix.dbp.persistence.specification.history.DockScheduleHistorySpecification;
import com.elranix.dbp.persistence.specification.history.DockScheduleItemHistorySpecification;
import com.elranix.dbp.persistence.specification.history.DockTaskHistorySpecification;
import com.elranix.dbp.persistence.specification.history.DockTaskItemHistorySpecification;
import com.elranix.dbp.persistence.specification.history.KeyHistorySpecification;
import com.elranix.dbp.persistence.specification.history.KeyScheduleHistorySpecification;
import com.elranix.dbp.persistence.specification.history.KeyScheduleItemHistorySpecification;
import com.elranix.dbp.persistence.specification.history.KeyTaskHistorySpecification;
import com.elranix.dbp.persistence.specification.history.KeyTaskItemHistorySpecification;
import com.elranix.dbp.persistence.specification.history.PackageHistorySpecification;
import com.elranix.dbp.persistence.specification.history.UserHistorySpecification;
import com.elranix.dbp.persistence.specification.history.UserRoleHistorySpecification;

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
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * History controller.
 */
@Controller
@RequestMapping("/dbpservice/history")
public class HistoryController {

    /**
     * The logger is keyed by getClass(), the runtime class, so a subclass of this controller would
     * log under its own name. Each endpoint writes one info line here only after its lookup and
     * conversion both succeed.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Spring injects each repository into its field after construction, so all of them are null if
     * this class is created with new outside the container. This one is used only by
     * findUserHistory.
     */
    @Autowired
    private UserHistoryRepository userHistoryDao;
    /**
     * Used only by findUserRoleHistory, which queries it through findAll with a Specification and
     * nothing else.
     */
    @Autowired
    private UserRoleHistoryRepository userRoleHistoryDao;
    /**
     * Used only by findPackageHistory; its Specification comes from
     * resolvePackageHistorySpecification when a search is given.
     */
    @Autowired
    private PackageHistoryRepository packageHistoryDao;
    /**
     * Used only by findDockHistory, paired with resolveDockHistorySpecification.
     */
    @Autowired
    private DockHistoryRepository dockHistoryDao;
    /**
     * Used only by findDockPackageHistory, paired with resolveDockPackageHistorySpecification.
     */
    @Autowired
    private DockPackageHistoryRepository dockPackageHistoryDao;
    /**
     * Used only by findDockScheduleHistory, paired with resolveDockScheduleHistorySpecification.
     */
    @Autowired
    private DockScheduleHistoryRepository dockScheduleHistoryDao;
    /**
     * Used only by findDockScheduleItemHistory, paired with
     * resolveDockScheduleItemHistorySpecification.
     */
    @Autowired
    private DockScheduleItemHistoryRepository dockScheduleItemHistoryDao;
    /**
     * Used only by findDockTaskHistory, paired with resolveDockTaskHistorySpecification.
     */
    @Autowired
    private DockTaskHistoryRepository dockTaskHistoryDao;
    /**
     * Used only by findDockTaskItemHistory, paired with resolveDockTaskItemHistorySpecification.
     */
    @Autowired
    private DockTaskItemHistoryRepository dockTaskItemHistoryDao;
    /**
     * Used only by findKeyHistory, paired with resolveKeyHistorySpecification.
     */
    @Autowired
    private KeyHistoryRepository keyHistoryDao;
    /**
     * Used only by findKeyScheduleHistory, paired with resolveKeyScheduleHistorySpecification.
     */
    @Autowired
    private KeyScheduleHistoryRepository keyScheduleHistoryDao;
    /**
     * Used only by findKeyScheduleItemHistory, paired with
     * resolveKeyScheduleItemHistorySpecification.
     */
    @Autowired
    private KeyScheduleItemHistoryRepository keyScheduleItemHistoryDao;
    /**
     * Used only by findKeyTaskHistory, paired with resolveKeyTaskHistorySpecification.
     */
    @Autowired
    private KeyTaskHistoryRepository keyTaskHistoryDao;
    /**
     * Used only by findKeyTaskItemHistory, paired with resolveKeyTaskItemHistorySpecification.
     */
    @Autowired
    private KeyTaskItemHistoryRepository keyTaskItemHistoryDao;

    /**
     * Search for user history record(s) based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of user history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/user/get")
    public @ResponseBody
    List<UserHistoryDto> findUserHistory(
            @RequestParam(value = "search", required = false) String search) {
        // A new converter is created on every call, so requests running at the same time share no
        // converter instance. It is only used after the query, to map rows to DTOs.
        final ConverterUserHistory converterUserHistory = new ConverterUserHistory();

        // This is the default for the no-search case. When a search string is present, the default
        // is replaced outright rather than combined with the parsed filter.
        Specification<UserHistoryDbo> userHistorySpec = new Specification<UserHistoryDbo>() {
            public Predicate toPredicate(Root<UserHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // Returning null rather than a predicate is what makes the default match
                // everything. Spring Data JPA adds a where clause only when the predicate is
                // non-null, so GET /dbpservice/history/user/get with no parameter returns every
                // user history row.
                return null;
            }
        };

        // Only a missing parameter keeps the match-all default. A request with search= and no
        // value passes an empty string, which is not null, so it still goes to the parser. Nothing
        // here catches errors, so anything thrown while parsing or building propagates before the
        // repository is queried.
        if (search != null) {
            userHistorySpec = resolveUserHistorySpecification(search);
        }

        // The whole result is loaded in one call with no paging or explicit sort, so a large table
        // is held in memory at once. The row order is whatever the database returns for this
        // query.
        List<UserHistoryDbo> userHistoryDbos = userHistoryDao.findAll(userHistorySpec);

        List<UserHistoryDto> userHistoryDtos = new ArrayList<>();

        // Each row yields exactly one DTO, added in iteration order, so the response has as many
        // entries as the query returned. An empty result gives an empty list, not null.
        for (UserHistoryDbo iterateUserHistory : userHistoryDbos) {
            UserHistoryDto userHistoryDto = converterUserHistory.toDTOInstance(iterateUserHistory);
            userHistoryDtos.add(userHistoryDto);
        }

        // If the query or any conversion throws, this line is skipped and the exception leaves the
        // method unlogged here.
        logger.info("Get for user history finished processing");

        // Because the method is marked @ResponseBody, Spring writes this list straight into the
        // HTTP response body through its message converters instead of resolving a view.
        return userHistoryDtos;
    }

    /**
     * Search for user role history record based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of user role history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/user_role/get")
    public @ResponseBody
    List<UserRoleHistoryDto> findUserRoleHistory(
            @RequestParam(value = "search", required = false) String search) {
        // The converter is local to this request, so its state, if any, never leaks between calls
        // to /user_role/get.
        final ConverterUserRoleHistory converterUserRoleHistory = new ConverterUserRoleHistory();

        // This default Specification is kept only when the search parameter is absent.
        Specification<UserRoleHistoryDbo> userRoleHistorySpec = new Specification<UserRoleHistoryDbo>() {
            public Predicate toPredicate(Root<UserRoleHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // A null predicate leaves the query unrestricted, so all user role history rows
                // are returned.
                return null;
            }
        };

        // An empty but present search value still goes through resolveUserRoleHistorySpecification
        // rather than falling back to the match-all default above.
        if (search != null) {
            userRoleHistorySpec = resolveUserRoleHistorySpecification(search);
        }

        // The rows are fetched in full before any conversion starts, so a conversion failure
        // happens only after the query has completed.
        List<UserRoleHistoryDbo> userRoleHistoryDbos = userRoleHistoryDao.findAll(userRoleHistorySpec);

        List<UserRoleHistoryDto> userRoleHistoryDtos = new ArrayList<>();

        // Each role history row becomes one DTO in repository order.
        for (UserRoleHistoryDbo iterateUserRole : userRoleHistoryDbos) {
            // The converter maps one row at a time; if it throws on any row, the whole request
            // fails and the DTOs built so far are discarded.
            UserRoleHistoryDto userRoleHistoryDto = converterUserRoleHistory.toDTOInstance(iterateUserRole);
            userRoleHistoryDtos.add(userRoleHistoryDto);
        }

        logger.info("Get for user role history finished processing");

        return userRoleHistoryDtos;
    }


    /**
     * Search for package history records based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of package history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/package/get")
    public @ResponseBody
    List<PackageHistoryDto> findPackageHistory(
            @RequestParam(value = "search", required = false) String search) {
        // This converter is created per call and is used only inside the loop below.
        final ConverterPackageHistory converterPackageHistory = new ConverterPackageHistory();

        // The match-all default, used when no search string is supplied to /package/get.
        Specification<PackageHistoryDbo> packageHistorySpec = new Specification<PackageHistoryDbo>() {
            public Predicate toPredicate(Root<PackageHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // Spring Data JPA skips the where clause for a null predicate, so every package
                // history row matches.
                return null;
            }
        };

        // The parsed filter fully replaces the default; it is not combined with it.
        if (search != null) {
            packageHistorySpec = resolvePackageHistorySpecification(search);
        }

        // findAll loads every matching package history row at once, with no paging or sort.
        List<PackageHistoryDbo> packageHistoryDbos = packageHistoryDao.findAll(packageHistorySpec);

        List<PackageHistoryDto> packageHistoryDtos = new ArrayList<>();

        // The output keeps the repository's order, one DTO per row.
        for (PackageHistoryDbo iteratePackage : packageHistoryDbos) {
            PackageHistoryDto packageHistoryDto = converterPackageHistory.toDTOInstance(iteratePackage);
            packageHistoryDtos.add(packageHistoryDto);
        }

        // Reached only when the query and all conversions succeed.
        logger.info("Get for package history finished processing");

        return packageHistoryDtos;
    }


    /**
     * Search for dock history records based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of dock history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/dock/get")
    public @ResponseBody
    List<DockHistoryDto> findDockHistory(
            @RequestParam(value = "search", required = false) String search) {
        // A new converter is created for each /dock/get request.
        final ConverterDockHistory converterDockHistory = new ConverterDockHistory();

        // Stays in effect only when the search parameter is missing from the request.
        Specification<DockHistoryDbo> dockHistorySpec = new Specification<DockHistoryDbo>() {
            public Predicate toPredicate(Root<DockHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // A null predicate means no restriction, so all dock history rows come back.
                return null;
            }
        };

        // Any value that is present, including an empty one, is parsed by
        // resolveDockHistorySpecification.
        if (search != null) {
            dockHistorySpec = resolveDockHistorySpecification(search);
        }

        // The whole result set is materialised here before conversion begins.
        List<DockHistoryDbo> dockHistoryDbos = dockHistoryDao.findAll(dockHistorySpec);

        List<DockHistoryDto> dockHistoryDtos = new ArrayList<>();

        // The result list mirrors the query result one to one; zero rows give an empty list.
        for (DockHistoryDbo iterateDock : dockHistoryDbos) {
            DockHistoryDto dockHistoryDto = converterDockHistory.toDTOInstance(iterateDock);
            dockHistoryDtos.add(dockHistoryDto);
        }

        logger.info("Get for dock history finished processing");

        return dockHistoryDtos;
    }


    /**
     * Search for dock package history records based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of dock package history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/dock_package/get")
    public @ResponseBody
    List<DockPackageHistoryDto> findDockPackageHistory(
            @RequestParam(value = "search", required = false) String search) {
        // This converter belongs to this request only.
        final ConverterDockPackageHistory converterDockPackageHistory = new ConverterDockPackageHistory();

        // The default when /dock_package/get is called without a search parameter.
        Specification<DockPackageHistoryDbo> dockPackageHistorySpec = new Specification<DockPackageHistoryDbo>() {
            public Predicate toPredicate(Root<DockPackageHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // The null predicate adds no where clause, so every dock package history row
                // matches.
                return null;
            }
        };

        // A present search string swaps in the parsed filter built by
        // resolveDockPackageHistorySpecification.
        if (search != null) {
            dockPackageHistorySpec = resolveDockPackageHistorySpecification(search);
        }

        // All matches are loaded in one call; nothing limits the size of the result.
        List<DockPackageHistoryDbo> dockPackageHistoryDbos = dockPackageHistoryDao.findAll(dockPackageHistorySpec);

        List<DockPackageHistoryDto> dockPackageHistoryDtos = new ArrayList<>();

        // Each dock package history row becomes one DTO, in the order the query returned them.
        for (DockPackageHistoryDbo iterateDockPackage : dockPackageHistoryDbos) {
            DockPackageHistoryDto dockPackageHistoryDto = converterDockPackageHistory.toDTOInstance(iterateDockPackage);
            dockPackageHistoryDtos.add(dockPackageHistoryDto);
        }

        logger.info("Get for dock package history finished processing");

        return dockPackageHistoryDtos;
    }

    /**
     * Search for dock schedule history record based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of dock schedule history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/dock_schedule/get")
    public @ResponseBody
    List<DockScheduleHistoryDto> findDockScheduleHistory(
            @RequestParam(value = "search", required = false) String search) {
        // The converter is built per call, so nothing about it outlives the request.
        final ConverterDockScheduleHistory converterDockScheduleHistory = new ConverterDockScheduleHistory();

        // The match-all fallback for /dock_schedule/get when no search string is given.
        Specification<DockScheduleHistoryDbo> dockScheduleHistorySpec = new Specification<DockScheduleHistoryDbo>() {
            public Predicate toPredicate(Root<DockScheduleHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // Returning null here lets Spring Data JPA run the query without a where clause.
                return null;
            }
        };

        // An empty search value is still non-null, so it is parsed rather than treated as absent.
        if (search != null) {
            dockScheduleHistorySpec = resolveDockScheduleHistorySpecification(search);
        }

        // The full result list is fetched before the loop below runs.
        List<DockScheduleHistoryDbo> dockScheduleHistoryDbos = dockScheduleHistoryDao.findAll(dockScheduleHistorySpec);

        List<DockScheduleHistoryDto> dockScheduleHistoryDtos = new ArrayList<>();

        // This loop yields one DTO for every dock schedule history row, in query order.
        for (DockScheduleHistoryDbo iterateDockSchedule : dockScheduleHistoryDbos) {
            DockScheduleHistoryDto dockScheduleHistoryDto = converterDockScheduleHistory.toDTOInstance(iterateDockSchedule);
            dockScheduleHistoryDtos.add(dockScheduleHistoryDto);
        }

        logger.info("Get for dock schedule history finished processing");

        return dockScheduleHistoryDtos;
    }

    /**
     * Search for dock schedule item history record based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of dock schedule item history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/dock_schedule_item/get")
    public @ResponseBody
    List<DockScheduleItemHistoryDto> findDockScheduleItemHistory(
            @RequestParam(value = "search", required = false) String search) {
        // A per-request converter for dock schedule item history rows.
        final ConverterDockScheduleItemHistory converterDockScheduleItemHistory = new ConverterDockScheduleItemHistory();

        // Used unchanged only when the search parameter is absent from /dock_schedule_item/get.
        Specification<DockScheduleItemHistoryDbo> dockScheduleItemHistorySpec = new Specification<DockScheduleItemHistoryDbo>() {
            public Predicate toPredicate(Root<DockScheduleItemHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // A null predicate makes the query return every dock schedule item history row.
                return null;
            }
        };

        // When present, the search text is turned into a Specification by
        // resolveDockScheduleItemHistorySpecification.
        if (search != null) {
            dockScheduleItemHistorySpec = resolveDockScheduleItemHistorySpecification(search);
        }

        // Loads every matching row into memory in a single call.
        List<DockScheduleItemHistoryDbo> dockScheduleItemHistoryDbos = dockScheduleItemHistoryDao.findAll(dockScheduleItemHistorySpec);

        List<DockScheduleItemHistoryDto> dockScheduleItemHistoryDtos = new ArrayList<>();

        // One DTO per row, added in the repository's order.
        for (DockScheduleItemHistoryDbo iterateDockScheduleItem : dockScheduleItemHistoryDbos) {
            DockScheduleItemHistoryDto dockScheduleItemHistoryDto = converterDockScheduleItemHistory.toDTOInstance(iterateDockScheduleItem);
            dockScheduleItemHistoryDtos.add(dockScheduleItemHistoryDto);
        }

        logger.info("Get for dock schedule item history finished processing");

        return dockScheduleItemHistoryDtos;
    }

    /**
     * Search for dock task history records based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of dock task history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/dock_task/get")
    public @ResponseBody
    List<DockTaskHistoryDto> findDockTaskHistory(
            @RequestParam(value = "search", required = false) String search) {
        // Each call to /dock_task/get creates its own converter.
        final ConverterDockTaskHistory converterDockTaskHistory = new ConverterDockTaskHistory();

        // The default filter, which matches everything, for requests without a search parameter.
        Specification<DockTaskHistoryDbo> dockTaskHistorySpec = new Specification<DockTaskHistoryDbo>() {
            public Predicate toPredicate(Root<DockTaskHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // Returning null rather than a predicate leaves the dock task history query
                // unrestricted.
                return null;
            }
        };

        // A present search string, even an empty one, replaces the default with the parsed filter.
        if (search != null) {
            dockTaskHistorySpec = resolveDockTaskHistorySpecification(search);
        }

        // Returns all matching dock task history rows at once, with no paging.
        List<DockTaskHistoryDbo> dockTaskHistoryDbos = dockTaskHistoryDao.findAll(dockTaskHistorySpec);

        List<DockTaskHistoryDto> dockTaskHistoryDtos = new ArrayList<>();

        // The response has exactly one DTO per row returned here.
        for (DockTaskHistoryDbo iterateDockTask : dockTaskHistoryDbos) {
            DockTaskHistoryDto dockTaskHistoryDto = converterDockTaskHistory.toDTOInstance(iterateDockTask);
            dockTaskHistoryDtos.add(dockTaskHistoryDto);
        }

        logger.info("Get for dock task history finished processing");

        return dockTaskHistoryDtos;
    }

    /**
     * Search for dock task item history record based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of dock task item history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/dock_task_item/get")
    public @ResponseBody
    List<DockTaskItemHistoryDto> findDockTaskItemHistory(
            @RequestParam(value = "search", required = false) String search) {
        // The converter is local to this request and is used only to map rows.
        final ConverterDockTaskItemHistory converterDockTaskItemHistory = new ConverterDockTaskItemHistory();

        // The match-all default for /dock_task_item/get; the variable is reassigned below if a
        // search is given.
        Specification<DockTaskItemHistoryDbo> dockTaskHistoryItemSpec = new Specification<DockTaskItemHistoryDbo>() {
            public Predicate toPredicate(Root<DockTaskItemHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // With a null predicate, Spring Data JPA applies no where clause, so all dock task
                // item history rows match.
                return null;
            }
        };

        // A non-null search value is resolved by resolveDockTaskItemHistorySpecification, and its
        // result replaces the default.
        if (search != null) {
            dockTaskHistoryItemSpec = resolveDockTaskItemHistorySpecification(search);
        }

        // The complete result set is loaded before any conversion happens.
        List<DockTaskItemHistoryDbo> dockTaskItemHistoryDbos = dockTaskItemHistoryDao.findAll(dockTaskHistoryItemSpec);

        List<DockTaskItemHistoryDto> dockTaskItemHistoryDtos = new ArrayList<>();

        // Rows are converted one by one and appended, so the output keeps the query's order.
        for (DockTaskItemHistoryDbo iterateDockTaskItem : dockTaskItemHistoryDbos) {
            DockTaskItemHistoryDto dockTaskItemHistoryDto = converterDockTaskItemHistory.toDTOInstance(iterateDockTaskItem);
            dockTaskItemHistoryDtos.add(dockTaskItemHistoryDto);
        }

        logger.info("Get for dock task item history finished processing");

        return dockTaskItemHistoryDtos;
    }

    /**
     * Search for key history records based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of key history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/key/get")
    public @ResponseBody
    List<KeyHistoryDto> findKeyHistory(
            @RequestParam(value = "search", required = false) String search) {
        // A fresh converter for each /key/get request.
        final ConverterKeyHistory converterKeyHistory = new ConverterKeyHistory();

        // Kept only when the request carries no search parameter.
        Specification<KeyHistoryDbo> keyHistorySpec = new Specification<KeyHistoryDbo>() {
            public Predicate toPredicate(Root<KeyHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // A null predicate imposes no condition, so every key history row is returned.
                return null;
            }
        };

        // Any search value that is present is passed to resolveKeyHistorySpecification, and parse
        // or build errors propagate to the caller.
        if (search != null) {
            keyHistorySpec = resolveKeyHistorySpecification(search);
        }

        // All matching key history rows are fetched at once.
        List<KeyHistoryDbo> keyHistoryDbos = keyHistoryDao.findAll(keyHistorySpec);

        List<KeyHistoryDto> keyHistoryDtos = new ArrayList<>();

        // One DTO per key history row, in the order the query returned them.
        for (KeyHistoryDbo iterateKey : keyHistoryDbos) {
            KeyHistoryDto keyHistoryDto = converterKeyHistory.toDTOInstance(iterateKey);
            keyHistoryDtos.add(keyHistoryDto);
        }

        logger.info("Get for key history finished processing");

        return keyHistoryDtos;
    }

    /**
     * Search for key schedule history record based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of key schedule history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/key_schedule/get")
    public @ResponseBody
    List<KeyScheduleHistoryDto> findKeyScheduleHistory(
            @RequestParam(value = "search", required = false) String search) {
        // This converter exists only for the current /key_schedule/get call.
        final ConverterKeyScheduleHistory converterKeyScheduleHistory = new ConverterKeyScheduleHistory();

        // The fallback Specification used when no search text arrives.
        Specification<KeyScheduleHistoryDbo> keyScheduleHistorySpec = new Specification<KeyScheduleHistoryDbo>() {
            public Predicate toPredicate(Root<KeyScheduleHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // Null here means no where clause, so all key schedule history rows match.
                return null;
            }
        };

        // An empty but present search is still parsed rather than treated as "return all".
        if (search != null) {
            keyScheduleHistorySpec = resolveKeyScheduleHistorySpecification(search);
        }

        // The full result is loaded before conversion.
        List<KeyScheduleHistoryDbo> keyScheduleHistoryDbos = keyScheduleHistoryDao.findAll(keyScheduleHistorySpec);

        List<KeyScheduleHistoryDto> keyScheduleHistoryDtos = new ArrayList<>();

        // Each key schedule history row maps to exactly one DTO, so an empty result gives an empty
        // list.
        for (KeyScheduleHistoryDbo iterateKeySchedule : keyScheduleHistoryDbos) {
            KeyScheduleHistoryDto keyScheduleHistoryDto = converterKeyScheduleHistory.toDTOInstance(iterateKeySchedule);
            keyScheduleHistoryDtos.add(keyScheduleHistoryDto);
        }

        logger.info("Get for key schedule history finished processing");

        return keyScheduleHistoryDtos;
    }

    /**
     * Search for key schedule item history record based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of key schedule item history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/key_schedule_item/get")
    public @ResponseBody
    List<KeyScheduleItemHistoryDto> findKeyScheduleItemHistory(
            @RequestParam(value = "search", required = false) String search) {
        // Created per request, so no converter instance is shared between calls.
        final ConverterKeyScheduleItemHistory converterKeyScheduleItemHistory = new ConverterKeyScheduleItemHistory();

        // The match-all default for /key_schedule_item/get.
        Specification<KeyScheduleItemHistoryDbo> keyScheduleItemHistorySpec = new Specification<KeyScheduleItemHistoryDbo>() {
            public Predicate toPredicate(Root<KeyScheduleItemHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // Returning null leaves the key schedule item history query without any filter.
                return null;
            }
        };

        // The parsed filter from resolveKeyScheduleItemHistorySpecification fully replaces the
        // default.
        if (search != null) {
            keyScheduleItemHistorySpec = resolveKeyScheduleItemHistorySpecification(search);
        }

        // Every matching row is loaded in a single call, with no limit.
        List<KeyScheduleItemHistoryDbo> keyScheduleItemHistoryDbos = keyScheduleItemHistoryDao.findAll(keyScheduleItemHistorySpec);

        List<KeyScheduleItemHistoryDto> keyScheduleItemHistoryDtos = new ArrayList<>();

        // DTOs are appended in query order, one per row.
        for (KeyScheduleItemHistoryDbo iterateKeyScheduleItem : keyScheduleItemHistoryDbos) {
            KeyScheduleItemHistoryDto keyScheduleItemHistoryDto = converterKeyScheduleItemHistory.toDTOInstance(iterateKeyScheduleItem);
            keyScheduleItemHistoryDtos.add(keyScheduleItemHistoryDto);
        }

        logger.info("Get for key schedule item history finished processing");

        return keyScheduleItemHistoryDtos;
    }

    /**
     * Search for key task history records based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of key task history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/key_task/get")
    public @ResponseBody
    List<KeyTaskHistoryDto> findKeyTaskHistory(
            @RequestParam(value = "search", required = false) String search) {
        // Each /key_task/get request builds its own converter.
        final ConverterKeyTaskHistory converterKeyTaskHistory = new ConverterKeyTaskHistory();

        // Used as is only when the search parameter is missing.
        Specification<KeyTaskHistoryDbo> keyTaskHistorySpec = new Specification<KeyTaskHistoryDbo>() {
            public Predicate toPredicate(Root<KeyTaskHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // A null predicate adds no restriction, so all key task history rows are returned.
                return null;
            }
        };

        // Any present value, empty or not, goes through resolveKeyTaskHistorySpecification.
        if (search != null) {
            keyTaskHistorySpec = resolveKeyTaskHistorySpecification(search);
        }

        // Fetches all matching key task history rows into memory at once.
        List<KeyTaskHistoryDbo> keyTaskHistoryDbos = keyTaskHistoryDao.findAll(keyTaskHistorySpec);

        List<KeyTaskHistoryDto> keyTaskHistoryDtos = new ArrayList<>();

        // One DTO per row, in the order the repository returned them.
        for (KeyTaskHistoryDbo iterateKeyTask : keyTaskHistoryDbos) {
            KeyTaskHistoryDto keyTaskHistoryDto = converterKeyTaskHistory.toDTOInstance(iterateKeyTask);
            keyTaskHistoryDtos.add(keyTaskHistoryDto);
        }

        logger.info("Get for key task history finished processing");

        return keyTaskHistoryDtos;
    }

    /**
     * Search for key task item history record based on a search criteria, if the search criteria
     * is empty then return all.
     *
     * @param search search criteria
     * @return list of key task item history matched with the criteria
     */
    @RequestMapping(method = RequestMethod.GET, value = "/key_task_item/get")
    public @ResponseBody
    List<KeyTaskItemHistoryDto> findKeyTaskItemHistory(
            @RequestParam(value = "search", required = false) String search) {
        // A converter scoped to this single /key_task_item/get call.
        final ConverterKeyTaskItemHistory converterKeyTaskItemHistory = new ConverterKeyTaskItemHistory();

        // The default for requests without a search parameter; the variable is reassigned when one
        // is present.
        Specification<KeyTaskItemHistoryDbo> keyTaskHistoryItemSpec = new Specification<KeyTaskItemHistoryDbo>() {
            public Predicate toPredicate(Root<KeyTaskItemHistoryDbo> root, CriteriaQuery<?> query,
                                         CriteriaBuilder builder) {
                // Null tells Spring Data JPA to run the query without a where clause, so every key
                // task item history row matches.
                return null;
            }
        };

        // The parsed filter from resolveKeyTaskItemHistorySpecification replaces the default
        // rather than narrowing it.
        if (search != null) {
            keyTaskHistoryItemSpec = resolveKeyTaskItemHistorySpecification(search);
        }

        // The complete result is loaded before the loop runs.
        List<KeyTaskItemHistoryDbo> keyTaskItemHistoryDbos = keyTaskItemHistoryDao.findAll(keyTaskHistoryItemSpec);

        List<KeyTaskItemHistoryDto> keyTaskItemHistoryDtos = new ArrayList<>();

        // The output list has one DTO per row, in query order.
        for (KeyTaskItemHistoryDbo iterateKeyTaskItem : keyTaskItemHistoryDbos) {
            KeyTaskItemHistoryDto keyTaskItemHistoryDto = converterKeyTaskItemHistory.toDTOInstance(iterateKeyTaskItem);
            keyTaskItemHistoryDtos.add(keyTaskItemHistoryDto);
        }

        logger.info("Get for key task item history finished processing");

        return keyTaskItemHistoryDtos;
    }


    /**
     * Parses the raw search text with a new CriteriaParser, then passes the parsed result and a
     * UserHistorySpecification constructor reference to a new builder typed to UserHistoryDbo. The
     * builder's Specification goes straight back to findUserHistory. The method is protected, so a
     * subclass can override it to change how /user/get filters.
     */
    protected Specification<UserHistoryDbo> resolveUserHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<UserHistoryDbo> specBuilder = new GenericSpecificationsBuilder<UserHistoryDbo>();
        // The constructor reference lets the generic builder create UserHistorySpecification
        // objects without this class naming their construction steps.
        return specBuilder.build(parser.parse(searchParameters), UserHistorySpecification::new);
    }

    /**
     * Follows the same parse-then-build steps as resolveUserHistorySpecification, but creates
     * UserRoleHistorySpecification objects for UserRoleHistoryDbo rows.
     */
    protected Specification<UserRoleHistoryDbo> resolveUserRoleHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<UserRoleHistoryDbo> specBuilder = new GenericSpecificationsBuilder<UserRoleHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), UserRoleHistorySpecification::new);
    }

    /**
     * Builds the dock history filter; a new parser and builder are created on every call, so no
     * parsing state carries over between requests.
     */
    protected Specification<DockHistoryDbo> resolveDockHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<DockHistoryDbo> specBuilder = new GenericSpecificationsBuilder<DockHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), DockHistorySpecification::new);
    }

    /**
     * Builds the package history filter for findPackageHistory from the parsed criteria.
     */
    protected Specification<PackageHistoryDbo> resolvePackageHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<PackageHistoryDbo> specBuilder = new GenericSpecificationsBuilder<PackageHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), PackageHistorySpecification::new);
    }

    /**
     * Turns the search text into a Specification for DockPackageHistoryDbo rows using
     * DockPackageHistorySpecification.
     */
    protected Specification<DockPackageHistoryDbo> resolveDockPackageHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<DockPackageHistoryDbo> specBuilder = new GenericSpecificationsBuilder<DockPackageHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), DockPackageHistorySpecification::new);
    }

    /**
     * Produces the dock schedule history filter; parser errors are not caught here, so they reach
     * the endpoint unchanged.
     */
    protected Specification<DockScheduleHistoryDbo> resolveDockScheduleHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<DockScheduleHistoryDbo> specBuilder = new GenericSpecificationsBuilder<DockScheduleHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), DockScheduleHistorySpecification::new);
    }

    /**
     * Produces the Specification for DockScheduleItemHistoryDbo that findDockScheduleItemHistory
     * uses when a search is given.
     */
    protected Specification<DockScheduleItemHistoryDbo> resolveDockScheduleItemHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<DockScheduleItemHistoryDbo> specBuilder = new GenericSpecificationsBuilder<DockScheduleItemHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), DockScheduleItemHistorySpecification::new);
    }

    /**
     * Builds the dock task history filter by feeding the parsed criteria and the
     * DockTaskHistorySpecification constructor to the builder.
     */
    protected Specification<DockTaskHistoryDbo> resolveDockTaskHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<DockTaskHistoryDbo> specBuilder = new GenericSpecificationsBuilder<DockTaskHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), DockTaskHistorySpecification::new);
    }

    /**
     * Builds the dock task item history filter; it is called only when the search parameter is
     * non-null.
     */
    protected Specification<DockTaskItemHistoryDbo> resolveDockTaskItemHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<DockTaskItemHistoryDbo> specBuilder = new GenericSpecificationsBuilder<DockTaskItemHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), DockTaskItemHistorySpecification::new);
    }

    /**
     * Builds the key history filter for findKeyHistory using KeyHistorySpecification.
     */
    protected Specification<KeyHistoryDbo> resolveKeyHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<KeyHistoryDbo> specBuilder = new GenericSpecificationsBuilder<KeyHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), KeyHistorySpecification::new);
    }

    /**
     * Produces the key schedule history filter with the same parse-then-build steps as the other
     * resolve methods.
     */
    protected Specification<KeyScheduleHistoryDbo> resolveKeyScheduleHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<KeyScheduleHistoryDbo> specBuilder = new GenericSpecificationsBuilder<KeyScheduleHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), KeyScheduleHistorySpecification::new);
    }

    /**
     * Produces the Specification for KeyScheduleItemHistoryDbo rows that
     * findKeyScheduleItemHistory passes to its repository.
     */
    protected Specification<KeyScheduleItemHistoryDbo> resolveKeyScheduleItemHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<KeyScheduleItemHistoryDbo> specBuilder = new GenericSpecificationsBuilder<KeyScheduleItemHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), KeyScheduleItemHistorySpecification::new);
    }

    /**
     * Builds the key task history filter; being protected, it can be overridden by a subclass
     * without touching the endpoint.
     */
    protected Specification<KeyTaskHistoryDbo> resolveKeyTaskHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<KeyTaskHistoryDbo> specBuilder = new GenericSpecificationsBuilder<KeyTaskHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), KeyTaskHistorySpecification::new);
    }

    /**
     * Builds the key task item history filter used by findKeyTaskItemHistory whenever a search
     * string is present.
     */
    protected Specification<KeyTaskItemHistoryDbo> resolveKeyTaskItemHistorySpecification(final String searchParameters) {
        final CriteriaParser parser = new CriteriaParser();
        final GenericSpecificationsBuilder<KeyTaskItemHistoryDbo> specBuilder = new GenericSpecificationsBuilder<KeyTaskItemHistoryDbo>();
        return specBuilder.build(parser.parse(searchParameters), KeyTaskItemHistorySpecification::new);
    }

}
