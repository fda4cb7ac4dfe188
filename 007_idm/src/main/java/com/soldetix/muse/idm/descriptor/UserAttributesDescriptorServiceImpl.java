package com.soldetix.muse.idm.descriptor;

import com.soldetix.muse.idm.utils.CollectionUtils;
import com.soldetix.muse.idm.validators.AttributeDescriptorValidator;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>UserAttributesDescriptorServiceImpl class.</p>
 *
 */
@Service
@Transactional
@RequiredArgsConstructor
public class UserAttributesDescriptorServiceImpl implements UserAttributesDescriptorService {

    private static final Logger log = LogManager.getLogger(UserAttributesDescriptorServiceImpl.class);

    private final UserAttributesDescriptorRepository userAttributesDescriptorRepository;

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAttributesDescriptor getUserAttributesDescriptor() {
        // Read failures are logged and returned as null, so callers must check for null.
        try {
            return this.userAttributesDescriptorRepository.getUserAttributesDescriptor();
        } catch (IOException e) {
            log.error("Failed to read user attributes descriptor configuration file.", e);
            return null;
        }
    }

    /**
     * This method will make the objects check if the loaded user attributes descriptor file has proper configuration.
     * <p>
     * The check is done in a post construct method to make visible any mistakes which might be in the configuration file.
     * </p>
     * 
     * @throws IOException if any.
     */
    @PostConstruct
    private void checkUserAttributesDescriptorsIntegrity()
            throws IOException {

        // Runs once at startup. An IOException here propagates and stops bean creation, unlike the
        // getter above, which swallows it.
        final UserAttributesDescriptor userAttributesDescriptor = this.userAttributesDescriptorRepository
                .getUserAttributesDescriptor();

        // A null descriptor counts as misconfiguration and also fails startup.
        if (Objects.isNull(userAttributesDescriptor)) {
            throw new IllegalStateException("The user attributes descriptor configuration file is not properly configured.");
        }
        // check integrity of descriptions
        AttributeDescriptorValidator.checkIntegrity(userAttributesDescriptor);

    }

    /**
     * <p>getAdminOnlyAttributeNames.</p>
     *
     * @return a {@link java.util.Set} object.
     */
    @Override
    public Set<String> getAdminOnlyAttributeNames() {

        // The file is read again on each call. A read failure or a null or empty descriptor set
        // gives an empty set, never null.
        final UserAttributesDescriptor userAttributesDescriptor = getUserAttributesDescriptor();
        if (Objects.isNull(userAttributesDescriptor)) {
            return CollectionUtils.unmodifiableEmptySet();
        }
        final Set<AttributeDescriptor> userAttributeDescriptors = userAttributesDescriptor.getDescriptors();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(userAttributeDescriptors)) {
            return CollectionUtils.unmodifiableEmptySet();
        }
        // Null entries are skipped, and duplicate names collapse into one.
        return userAttributeDescriptors.stream().filter(Objects::nonNull).filter(AttributeDescriptor::isAdminOnly)
                .map(AttributeDescriptor::getName).collect(Collectors.toSet());

    }

}
