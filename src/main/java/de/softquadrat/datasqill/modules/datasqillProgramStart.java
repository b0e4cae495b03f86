package de.softquadrat.datasqill.modules;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

public final class datasqillProgramStart {

    /**
     * Reads the request from the JSON file args[0], executes it and writes the answer to the JSON file args[1].
     */
    public static void init(String[] args, datasqillProgram program) {
        ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            datasqillTransformationRequest request = mapper.readValue(new File(args[0]), datasqillTransformationRequest.class);
            mapper.writerWithDefaultPrettyPrinter().writeValue(new File(args[1]), program.execute(request));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
