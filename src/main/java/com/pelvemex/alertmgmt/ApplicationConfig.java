/*
 * Spring configuration that gives a PostgreSQL data source, built from the db.url, db.user and
 * db.password settings, and a named-parameter JDBC template over it. Spring wires the two by
 * passing the data source bean into the template's factory method.
 */
package com.pelvemex.alertmgmt;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The application config class that each DAO's getInstance builds its own Spring context from:
 * a plain data source for the PostgreSQL database named by the db.* settings, and the template
 * the DAOs query through.
 */
@Configuration
public class ApplicationConfig {

    @Bean
    public DataSource dataSource() {
        // Only db.password is read with an empty-string default. DriverManagerDataSource opens a
        // fresh connection for each request and does no pooling.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(Constants.get("db.url"),
                Constants.get("db.user"), Constants.get("db.password", ""));
        dataSource.setDriverClassName("org.postgresql.Driver");
        return dataSource;
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }
}
