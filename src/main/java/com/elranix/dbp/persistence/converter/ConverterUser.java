/*
 * Converts between user API objects and user database objects with ModelMapper, then adds what the
 * mapper cannot supply: audit fields from the current security principal, a salted password hash,
 * and role link rows. Creation and update both map the DTO into a fresh DBO and then patch it.
 * Update copies protected fields back from the stored user: suspension and both validators always,
 * and password and roles when the request leaves them empty. Reading a user converts its
 * last-changed date and flattens each linked role into a RoleDto.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.security.PasswordHash;
import com.elranix.dbp.core.security.PasswordHashDetails;
import com.elranix.dbp.core.validate.ValidateInternal;
import com.elranix.dbp.persistence.dbo.UserDbo;
import com.elranix.dbp.persistence.dbo.UserRoleDbo;
import com.elranix.dbp.persistence.dbo.UserRolePKDbo;
import com.elranix.dbp.persistence.dto.RoleDto;
import com.elranix.dbp.persistence.dto.UserDto;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConverterUser extends ConverterBase<UserDbo, UserDto> {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Convert API model to database model.
     *
     * @param object
     * @return
     */
    @Override
    public UserDbo toDBOInstance(UserDto object) {


        UserDbo userDbo = new UserDbo();

        //get the user id from the security context.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The principal name must be the numeric user id; it is parsed with Integer.parseInt, so a
        // non-numeric name throws NumberFormatException.
        String sysUserId = authentication.getName();
        // These values are written onto the incoming DTO before mapping so that the mapper carries
        // them into the DBO. The creator becomes validator A, validator B is cleared to 0, and the
        // new user starts suspended. The caller's DTO is changed as a side effect.
        object.setLastChangedBy(Integer.parseInt(sysUserId));

        object.setValidatorA(Integer.parseInt(sysUserId));
        object.setValidatorB(0);
        object.setSuspended(true);

        // Skipping last-changed-on leaves that field unset on the new DBO instead of copying the
        // DTO's value.
        PropertyMap<UserDto, UserDbo> userMap = new PropertyMap<UserDto, UserDbo>() {
            protected void configure() {
                skip().setLastChangedOn(null);
            }
        };

        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(userMap);
        try {

            // The mapper creates the DBO, so the password must be generated afterwards; fields set
            // before this line would be lost when userDbo is replaced.
            userDbo = modelMapper.map(object, UserDbo.class);
            this.generatePassword(object,userDbo);

        } catch (ConfigurationException c) {
            logger.error("Couldn't convert User DBO to UserDTO, configuration error");
            c.printStackTrace();
            throw new InternalException("Couldn't convert API, configuration error");
        }
        return userDbo;
    }

    /**
     * Convert database model to API model.
     *
     * @param userDbo
     * @param userDto
     * @return
     */
    @Override
    public UserDto toDTOInstance(UserDbo userDbo, UserDto userDto) {
        userDto = (userDto == null) ? new UserDto() : userDto ;
        ModelMapper poModelMapper = new ModelMapper();
        try {
            // The result is the instance ModelMapper builds; the default selected on the line
            // above is replaced here.
            userDto = poModelMapper.map(userDbo, UserDto.class);
        } catch (ConfigurationException c) {
            logger.error("Couldn't convert User DBO to UserDTO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }
        try{
            userDto.setLastChangedDateConverted(userDbo.getLastChangedOn());

            List<RoleDto> roles = new ArrayList<>();
            // Each linked role row becomes a RoleDto holding only the id, name and description; a
            // user with no role rows gets an empty list.
            for (UserRoleDbo roledbo:userDbo.getUserRoleDbos())
            {
                RoleDto roleDto = new RoleDto();
                roleDto.setRoleId(roledbo.getRoleDbo().getRoleId());
                roleDto.setName(roledbo.getRoleDbo().getName());
                roleDto.setDescription(roledbo.getRoleDbo().getDescription());
                roles.add(roleDto);

            }
            userDto.setRoles(roles);
        }
        catch (ParseException p) {
            logger.error("Date could not be parsed for conversion from User DBO to User DTO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return userDto;
    }


    /**
     *
     * @param toBeUpdated the dto that was parsed from json update request
     * @param updatedUser the currently user
     * @return the userDbo object that will be sent to db
     */
    @Override
    public UserDbo updateDBOIntance(UserDto toBeUpdated, UserDbo updatedUser) {
        UserDbo userDbo = new UserDbo();

        //get the user id from the security context.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String sysUserId = authentication.getName();

        // The update is stamped with the current principal as last changer by setting it on the
        // DTO before mapping, so the mapper copies it into the DBO.
        toBeUpdated.setLastChangedBy(Integer.parseInt(sysUserId));

        // Suspension, both validators and last-changed-on are skipped during mapping. The first
        // three are then copied from the stored user after mapping, so an update request cannot
        // alter them.
        PropertyMap<UserDto, UserDbo> userMap = new PropertyMap<UserDto, UserDbo>() {
            protected void configure() {
                skip().setLastChangedOn(null);
                skip().setSuspended(null);
                skip().setValidatorA(0);
                skip().setValidatorB(0);
            }
        };

        ModelMapper modelMapper = new ModelMapper();
        modelMapper.addMappings(userMap);

        try {

            userDbo = modelMapper.map(toBeUpdated, UserDbo.class);

            //keep the stored password unless a new one is supplied

            if(ValidateInternal.isNullOrEmpty(toBeUpdated.getUnencryptedPassword()))
            {
                // Hash, salt and iteration count are copied together, since the stored hash
                // matches only the salt and iteration count it was produced with.
                userDbo.setPassword(updatedUser.getPassword());
                userDbo.setSalt(updatedUser.getSalt());
                userDbo.setIterator(updatedUser.getIterator());
            }
            else
            {
                // A non-empty new password gets a fresh random iteration count and a new salt from
                // generatePassword.
                this.generatePassword(toBeUpdated,userDbo);


            }

            //user has not supplied roles
            //so use the role info already in user
            if(ValidateInternal.isNullOrEmpty(toBeUpdated.getRoles())) {
                userDbo.setUserRoleDbos(updatedUser.getUserRoleDbos());
            }
            else
            {
                // grantRoles reads the user id from the mapped DBO, so this must run after
                // mapping. The rows it builds replace the stored role links entirely.
                userDbo = this.grantRoles (toBeUpdated, userDbo, Integer.parseInt(sysUserId));
            }
            //these cannot be changed so set to what was previously held
            userDbo.setSuspended(updatedUser.getSuspended());
            userDbo.setValidatorB(updatedUser.getValidatorB());
            userDbo.setValidatorA(updatedUser.getValidatorA());



        } catch (ConfigurationException c) {
            logger.error("Couldn't convert User DTO to User DBO, configuration error");
            throw new InternalException("Couldn't convert API, configuration error");
        }

        return userDbo;
    }


    /**
     *
     * @param toBeUpdated
     * @param userDbo
     */
    private void generatePassword(UserDto toBeUpdated,  UserDbo userDbo)
    {
        // The iteration count is drawn uniformly from 5000 to 5999 inclusive. nextInt(1000) yields
        // 0 to 999, so a draw of 437 gives 5437. The count is stored alongside the hash so that
        // verification can repeat it.
        Random r = new Random();
        int low = 5000;
        int high = 6000;
        int iterations = r.nextInt(high-low) + low;
        try {
            // If the hashing algorithm or key spec fails, the error is logged with the username
            // and rethrown as InternalException. The DBO's password fields are then left as they
            // were, because the setters are not reached.
            PasswordHashDetails passwordHashDetails =  PasswordHash.createHash(iterations, toBeUpdated.getUnencryptedPassword());
            userDbo.setPassword(passwordHashDetails.getHash());
            userDbo.setSalt(passwordHashDetails.getSalt());
            userDbo.setIterator(iterations);
            logger.info("Password created for user : " + toBeUpdated.getUsername());
        } catch (NoSuchAlgorithmException e) {
            logger.error("Password not created for user : " + toBeUpdated.getUsername());
            throw new InternalException("Password algorithm does not exist, password error");
        } catch (InvalidKeySpecException e) {
            logger.error("Password not created for user : " + toBeUpdated.getUsername());
            throw new InternalException("Password key incorrect, password error");

        }

    }

    /**
     *
     * @param object
     * @param toBeUpdated
     * @param changedBy
     * @return
     */
    public UserDbo grantRoles (UserDto object, UserDbo toBeUpdated, int changedBy) {

        // Builds one link row per requested role, keyed by role id and the DBO's user id and
        // stamped with changedBy, then replaces the DBO's whole role collection. For roles 2 and 5
        // on user 7 the result is rows (2, 7) and (5, 7). Duplicate role ids give duplicate rows,
        // and an empty role list leaves an empty collection.
        Collection<UserRoleDbo> userRoleDbos = new ArrayList<>();

        for (RoleDto roleDto : object.getRoles())
        {
            UserRoleDbo userRoleDbo = new UserRoleDbo();
            UserRolePKDbo userRolePKDbo = new UserRolePKDbo();
            userRolePKDbo.setRoleId(roleDto.getRoleId());
            userRolePKDbo.setUserId(toBeUpdated.getUserId());
            userRoleDbo.setUserRolePKDbo(userRolePKDbo);
            userRoleDbo.setLastChangedBy(changedBy);
            userRoleDbos.add(userRoleDbo);
        }

        toBeUpdated.setUserRoleDbos(userRoleDbos);

        return toBeUpdated;

    }

}
