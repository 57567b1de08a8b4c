/*
 * Holds the user id and questionnaire template returned after registering or logging in; both are
 * final, set once by the constructor and exposed through getters. Serializable, with a fixed
 * version id for its stream form.
 */
package com.valnonia.aide.net.types;

import com.valnonia.aide.types.questionnaire.QuestionnaireTemplateData;

import java.io.Serializable;

/**
 * Data received form server after user successful logging/registering
 * 
 * 
 */
public class RegisterResponseData implements Serializable {

    private static final long serialVersionUID = 8684436690344251503L;

    private final int id;

    private final QuestionnaireTemplateData questionnaire;

    public RegisterResponseData(int id, QuestionnaireTemplateData questionnaire) {
        this.id = id;
        this.questionnaire = questionnaire;
    }

    public int getId() {
        return id;
    }

    public QuestionnaireTemplateData getQuestionnaire() {
        return questionnaire;
    }

}
