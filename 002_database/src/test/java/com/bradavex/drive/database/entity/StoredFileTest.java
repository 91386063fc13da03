/*
 * Builds a Hibernate factory over an in-memory H2 database, persists organizations and files, and
 * checks StoredFile's named total-size query. Files with a null size, files with a deletion time
 * and files of other organizations must not count.
 */
package com.bradavex.drive.database.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.time.Instant;

import org.hibernate.jpa.HibernatePersistenceConfiguration;
import org.junit.jupiter.api.Test;

class StoredFileTest {

    @Test
    void totalSizeCountsOnlyTheOrganizationsFilesThatAreNotDeleted() {
        // Drop-and-create builds a fresh schema from the listed classes each time the factory is
        // created. DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections.
        try (EntityManagerFactory factory = new HibernatePersistenceConfiguration("drive")
                .managedClasses(StoredFile.class, Organization.class, Folder.class, AppUser.class, Ocr.class,
                        TemplateTable.class, WhatsappCampaign.class, WhatsappCampaignRecipient.class)
                .jdbcUrl("jdbc:h2:mem:drive;DB_CLOSE_DELAY=-1")
                .property("jakarta.persistence.schema-generation.database.action", "drop-and-create")
                .createEntityManagerFactory()) {
            EntityManager em = factory.createEntityManager();
            em.getTransaction().begin();
            Organization own = persist(em, new Organization());
            Organization other = persist(em, new Organization());
            Organization empty = persist(em, new Organization());
            Folder folder = persist(em, new Folder());
            // Only 10 and 20 count for own; the null size, the deleted 500 and the other
            // organization's 1000 are all left out.
            file(em, own, folder, 10L, null);
            file(em, own, folder, 20L, null);
            file(em, own, folder, null, null);
            file(em, own, folder, 500L, Instant.now());
            file(em, other, folder, 1000L, null);
            em.getTransaction().commit();

            // 10 + 20 = 30.
            assertEquals(30L, total(em, own));
            // An organization without files must give 0, not a null result.
            assertEquals(0L, total(em, empty));
        }
    }

    private static long total(EntityManager em, Organization organization) {
        // Casting through Number works whatever numeric type the query returns.
        return ((Number) em.createNamedQuery("StoredFile.totalSizeByOrganizationId")
                .setParameter("organizationId", organization.getOrganizationId())
                .getSingleResult()).longValue();
    }

    private static void file(EntityManager em, Organization organization, Folder folder, Long size, Instant deletedAt) {
        StoredFile file = new StoredFile();
        file.setOrganization(organization);
        file.setFolder(folder);
        file.setName("f");
        file.setStoragePath("p");
        file.setSizeBytes(size);
        file.setDeletedAt(deletedAt);
        em.persist(file);
    }

    private static <T> T persist(EntityManager em, T entity) {
        em.persist(entity);
        return entity;
    }
}
