package net.sollatro.validator.cdisc.rules;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import net.sollatro.validator.cdisc.rules.models.RuleDefinition;

/**
 * A parser for YAML CDISC validation rule definition files.
 * <br>
 *
 */
public final class RuleDefinitionParser {

    /**
     * Unknown YAML keys are ignored, so rule files may carry fields that have no matching property
     * in the model.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private RuleDefinitionParser() {
    }

    /**
     * The shared mapper is configured once and reused by every parser instance.
     */
    public static RuleDefinitionParser newInstance() {
        return new RuleDefinitionParser();
    }

    /* IOExceptions are propagated for the caller to handle. */

    /**
     * Parses a YAML CDISC rule definition from the provided input stream.
     *
     * @param inputStream the input stream
     * @return the corresponding POJO rule definition
     * @throws IOException if an error occurs reading the input stream
     */
    public RuleDefinition parse(InputStream inputStream) throws IOException {
        return MAPPER.readValue(inputStream, RuleDefinition.class);
    }

    /**
     * Parses a YAML CDISC rule definition from the provided reader.
     *
     * @param reader the rule definition reader
     * @return the corresponding POJO rule definition
     * @throws IOException if an error occurs reading the input stream
     */
    public RuleDefinition parse(Reader reader) throws IOException {
        return MAPPER.readValue(reader, RuleDefinition.class);
    }

}
